package com.vmware.nsx.pace.dao.timeseries.query.components.filters;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * Passes the rows whose dimension holds one of the values.
 */
@Getter
@Builder(builderMethodName = "newBuilder")
@JsonTypeName("in")
public class InFilter extends AbstractFilter {
   private String dimension;
   private List<String> values;
}
