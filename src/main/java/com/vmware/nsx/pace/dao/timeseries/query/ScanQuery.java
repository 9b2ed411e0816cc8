/*
 * Serialized as the body of a Druid scan query, with queryType written as scan; null fields are
 * left out of the body.
 */
package com.vmware.nsx.pace.dao.timeseries.query;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.nsx.pace.dao.timeseries.Interval;
import com.vmware.nsx.pace.dao.timeseries.query.components.datasources.TableDataSource;
import com.vmware.nsx.pace.dao.timeseries.query.components.filters.AbstractFilter;
import com.vmware.nsx.pace.dao.timeseries.query.components.orderby.DirectionType;

import java.util.Collection;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * Druid scan query.
 */
@Getter
@Builder(builderMethodName = "newBuilder", setterPrefix = "with")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "queryType")
@JsonTypeName("scan")
public class ScanQuery {
   private TableDataSource dataSource;
   private List<Interval> intervals;
   private AbstractFilter filter;
   private Collection<String> columns;
   /**
    * A boxed Long so that an unset limit is null and omitted.
    */
   private Long limit;
   /**
    * DESCENDING is written as descending; null omits the order.
    */
   private DirectionType order;
}
