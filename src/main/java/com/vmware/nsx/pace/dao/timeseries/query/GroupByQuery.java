/*
 * Serialized as the body of a Druid groupBy query, with queryType written as groupBy; fields the
 * builder left null are omitted by the DAO's mapper.
 */
package com.vmware.nsx.pace.dao.timeseries.query;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.nsx.pace.dao.timeseries.Interval;
import com.vmware.nsx.pace.dao.timeseries.query.components.aggregator.AbstractAggregator;
import com.vmware.nsx.pace.dao.timeseries.query.components.datasources.TableDataSource;
import com.vmware.nsx.pace.dao.timeseries.query.components.dimensionspecs.AbstractDimensionSpec;
import com.vmware.nsx.pace.dao.timeseries.query.components.filters.AbstractFilter;
import com.vmware.nsx.pace.dao.timeseries.query.components.granularities.SimpleGranularity;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * Druid groupBy query.
 */
@Getter
@Builder(builderMethodName = "newBuilder", setterPrefix = "with")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "queryType")
@JsonTypeName("groupBy")
public class GroupByQuery {
   private TableDataSource dataSource;
   private SimpleGranularity granularity;
   private List<Interval> intervals;
   /**
    * Each entry is written with its own type name, such as default or listFiltered.
    */
   private List<AbstractDimensionSpec> dimensions;
   /**
    * The only field that can change after build, so a filter can be set on a query that is already
    * built.
    */
   @Setter
   private AbstractFilter filter;
   private List<AbstractAggregator> aggregations;
}
