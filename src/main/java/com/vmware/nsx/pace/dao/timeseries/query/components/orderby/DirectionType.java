/*
 * Only DESCENDING exists, and it is serialized as the string descending.
 */
package com.vmware.nsx.pace.dao.timeseries.query.components.orderby;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Time order of results.
 */
public enum DirectionType {
   @JsonProperty("descending")
   DESCENDING
}
