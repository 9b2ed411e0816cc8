package com.vmware.nsx.pace.dao.timeseries.query.components.filters;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A row filter, written with its type name.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public abstract class AbstractFilter {
}
