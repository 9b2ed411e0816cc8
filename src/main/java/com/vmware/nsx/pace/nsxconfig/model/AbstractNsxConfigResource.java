/*
 * Base of the config models; Jackson maps each camelCase field to its snake_case column, so
 * lastModifiedTime reads last_modified_time.
 */
package com.vmware.nsx.pace.nsxconfig.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.Setter;

/**
 * The fields that every NSX config row shares, read from its snake_case columns.
 */
@Getter
@Setter
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public abstract class AbstractNsxConfigResource {
   private String id;
   private String displayName;
   private String resourceType;
   /**
    * Overrides the naming, because the column is mp_uuid, not realization_id.
    */
   @JsonProperty("mp_uuid")
   private String realizationId;
   /**
    * Read from policy_path_from_tag rather than policy_intent_path.
    */
   @JsonProperty("policy_path_from_tag")
   private String policyIntentPath;
   private Long createTime;
   private String createUser;
   private Long lastModifiedTime;
   private String lastModifiedUser;
   private Long latestLastModifiedTime;
   private Long epoch;
   private Long revision;
   private Long deletionTime;
   /**
    * A primitive, so a row without the deleted column reads as false; the Long fields read as null
    * instead.
    */
   private boolean deleted;
   private String timestamp;
}
