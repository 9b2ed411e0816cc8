package com.vmware.nsx.pace.dao.timeseries.query.components.aggregator;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.Builder;
import lombok.Getter;

/**
 * The long value of the field in the group's newest row.
 */
@Getter
@Builder(builderMethodName = "newBuilder", setterPrefix = "with")
@JsonTypeName("longLast")
public class LongLastAggregator extends AbstractAggregator {
   private String name;
   private String fieldName;
}
