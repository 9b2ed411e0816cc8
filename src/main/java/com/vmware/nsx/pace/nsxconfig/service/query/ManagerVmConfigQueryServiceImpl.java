/*
 * Reads realized virtual machine rows from the manager realization config table over a time
 * interval and keeps only the newest row of each VM. It combines a config_type filter with the
 * caller's filter and asks the DAO for a newest-first scan. The rows are then folded into a map
 * keyed by realization id. A failure of the DAO is logged with the Druid query error code and
 * turned into an empty list.
 */
package com.vmware.nsx.pace.nsxconfig.service.query;

import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.management.common.exceptions.helper.ExceptionUtils;
import com.vmware.nsx.pace.common.exceptions.PaceErrorCode;
import com.vmware.nsx.pace.dao.timeseries.Interval;
import com.vmware.nsx.pace.dao.timeseries.TimeSeriesDao;
import com.vmware.nsx.pace.dao.timeseries.query.ScanQuery;
import com.vmware.nsx.pace.dao.timeseries.query.ScanResult;
import com.vmware.nsx.pace.dao.timeseries.query.components.datasources.TableDataSource;
import com.vmware.nsx.pace.dao.timeseries.query.components.filters.AbstractFilter;
import com.vmware.nsx.pace.dao.timeseries.query.components.filters.AndFilter;
import com.vmware.nsx.pace.dao.timeseries.query.components.filters.SelectorFilter;
import com.vmware.nsx.pace.dao.timeseries.query.components.orderby.DirectionType;
import com.vmware.nsx.pace.nsxconfig.model.ConfigType;
import com.vmware.nsx.pace.nsxconfig.model.ManagerVirtualMachineConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service to query the realized virtual machines from the Druid backend.
 */
@Service
public class ManagerVmConfigQueryServiceImpl {

   private Logger logger = Logger.getLogger(LogMessageId.NSX_INTELLIGENCE);
   @Autowired
   private TimeSeriesDao timeSeriesDao;

   /**
    * The newest row of each VM that passes the filter over the interval, with the given columns.
    * A failed query is logged and gives an empty list.
    */
   public List<ManagerVirtualMachineConfig> select(Interval interval, Set<String> columns, AbstractFilter filter) {
      // Matches rows whose config_type is VIRTUAL_MACHINE, the enum constant's name.
      AbstractFilter vmFilter = SelectorFilter.newBuilder().withDimension("config_type")
            .withValue(ConfigType.VIRTUAL_MACHINE.name()).build();
      // Rows must pass both filters. Columns limits what the scan returns, so it must include
      // mp_uuid; otherwise every row has a null realization id and only the first row is kept.
      ScanQuery query = ScanQuery.newBuilder()
            .withDataSource(TableDataSource.newBuilder().withName("pace2druid_manager_realization_config").build())
            .withIntervals(Collections.singletonList(interval)).withColumns(columns)
            .withFilter(AndFilter.newBuilder().fields(Arrays.asList(vmFilter, filter)).build())
            .withOrder(DirectionType.DESCENDING).build();
      // Insertion order is kept, so VMs are listed in the order their newest rows arrived; rows
      // vm-1 at t3, vm-2 at t2 and vm-1 at t1 give vm-1's t3 row, then vm-2's t2 row.
      Map<String, ManagerVirtualMachineConfig> newestById = new LinkedHashMap<>();
      try {
         for (ScanResult<ManagerVirtualMachineConfig> result : timeSeriesDao.scanQuery(query,
               ManagerVirtualMachineConfig.class)) {
            // Rows come newest first, so the first row of each realization id is its newest.
            result.getEvents().forEach(vm -> newestById.putIfAbsent(vm.getRealizationId(), vm));
         }
      } catch (Exception ex) {
         logger.error(PaceErrorCode.DRUID_QUERY_EXCEPTION.getId(), "Query execution exception: {}",
               ExceptionUtils.getStackTraceAsString(ex));
         // A failed query gives an empty mutable list, the same as a query that found no rows.
         return new ArrayList<>();
      }
      return new ArrayList<>(newestById.values());
   }
}
