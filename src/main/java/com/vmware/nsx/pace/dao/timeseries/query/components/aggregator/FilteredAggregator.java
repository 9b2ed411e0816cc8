package com.vmware.nsx.pace.dao.timeseries.query.components.aggregator;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.nsx.pace.dao.timeseries.query.components.filters.AbstractFilter;

import lombok.Builder;
import lombok.Getter;

/**
 * Applies the aggregator to the group's rows that pass the filter.
 */
@Getter
@Builder(builderMethodName = "newBuilder", setterPrefix = "with")
@JsonTypeName("filtered")
public class FilteredAggregator extends AbstractAggregator {
   private AbstractAggregator aggregator;
   private AbstractFilter filter;
}
