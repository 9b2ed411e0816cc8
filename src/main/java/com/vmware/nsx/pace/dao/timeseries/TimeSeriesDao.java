package com.vmware.nsx.pace.dao.timeseries;

import com.vmware.nsx.pace.dao.timeseries.query.GroupByQuery;
import com.vmware.nsx.pace.dao.timeseries.query.GroupByResult;
import com.vmware.nsx.pace.dao.timeseries.query.ScanQuery;
import com.vmware.nsx.pace.dao.timeseries.query.ScanResult;
import com.vmware.nsx.pace.dao.timeseries.query.SelectQuery;
import com.vmware.nsx.pace.dao.timeseries.query.SelectResult;

import java.io.IOException;
import java.util.List;

/**
 * Runs native queries against the time series store, reading each row into the given type.
 */
public interface TimeSeriesDao {

   <T> List<ScanResult<T>> scanQuery(ScanQuery query, Class<T> rowType) throws IOException, InterruptedException;

   <T> List<SelectResult<T>> selectQuery(SelectQuery query, Class<T> rowType)
         throws IOException, InterruptedException;

   <T> List<GroupByResult<T>> groupByQuery(GroupByQuery query, Class<T> rowType)
         throws IOException, InterruptedException;
}
