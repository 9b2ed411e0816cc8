package com.vmware.nsx.pace.dao.timeseries.query;

import lombok.Getter;

/**
 * One row of a groupBy result.
 */
@Getter
public class GroupByResult<T> {
   private T event;
}
