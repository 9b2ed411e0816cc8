/*
 * Written as an object with type table and the table name, such as the
 * pace2druid_manager_realization_config table read for realized VMs.
 */
package com.vmware.nsx.pace.dao.timeseries.query.components.datasources;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.Builder;
import lombok.Getter;

/**
 * A data source read by its table name.
 */
@Getter
@Builder(builderMethodName = "newBuilder", setterPrefix = "with")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonTypeName("table")
public class TableDataSource {
   private String name;
}
