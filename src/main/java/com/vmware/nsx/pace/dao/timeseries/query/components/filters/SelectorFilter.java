package com.vmware.nsx.pace.dao.timeseries.query.components.filters;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.Builder;
import lombok.Getter;

/**
 * Passes the rows whose dimension equals the value.
 */
@Getter
@Builder(builderMethodName = "newBuilder", setterPrefix = "with")
@JsonTypeName("selector")
public class SelectorFilter extends AbstractFilter {
   private String dimension;
   private String value;
}
