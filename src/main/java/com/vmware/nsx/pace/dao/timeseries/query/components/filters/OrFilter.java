package com.vmware.nsx.pace.dao.timeseries.query.components.filters;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * Passes the rows that any of the fields pass.
 */
@Getter
@Builder(builderMethodName = "newBuilder")
@JsonTypeName("or")
public class OrFilter extends AbstractFilter {
   private List<AbstractFilter> fields;
}
