/*
 * Written nested in a search filter as an object with type contains and the text in value; no
 * other options are written.
 */
package com.vmware.nsx.pace.dao.timeseries.query.components.filters.search;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.Builder;
import lombok.Getter;

/**
 * Matches values that contain the text, ignoring case.
 */
@Getter
@Builder(builderMethodName = "newBuilder", setterPrefix = "with")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonTypeName("contains")
public class ContainsSearchQuerySpec {
   private String value;
}
