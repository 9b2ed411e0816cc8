package com.vmware.nsx.pace.dao.timeseries.query.components.filters;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * Passes the rows that all of the fields pass.
 */
@Getter
@Builder(builderMethodName = "newBuilder")
@JsonTypeName("and")
public class AndFilter extends AbstractFilter {
   private List<AbstractFilter> fields;
}
