package com.vmware.nsx.pace.dao.timeseries.query.components.aggregator;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * An aggregation of a groupBy query, written with its type name.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public abstract class AbstractAggregator {
}
