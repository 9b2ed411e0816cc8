package com.vmware.nsx.pace.nsxconfig.service.query;

import com.vmware.nsx.pace.dao.timeseries.Interval;
import com.vmware.nsx.pace.nsxconfig.model.AbstractNsxConfigResource;
import com.vmware.nsx.pace.nsxconfig.model.ManagerNSGroupConfig;
import com.vmware.nsx.pace.nsxconfig.model.ManagerVirtualMachineConfig;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Queries the current NSX configuration held in the Druid store.
 */
public interface NsxConfigQueryService {

   /**
    * The newest row of the type's config type whose key column contains the id.
    */
   <T extends AbstractNsxConfigResource> T getLastConfigUpdate(Class<T> intentType, String id,
         String primaryKeyColumn);

   /**
    * Current NS groups keyed by policy path.
    */
   Map<String, ManagerNSGroupConfig> getCurrentManagerNSGroupConfigByPolicyPath(List<String> groupPaths);

   /**
    * Current VMs keyed by realization id.
    */
   Map<String, ManagerVirtualMachineConfig> getCurrentManagerVirtualMachineConfigById(Collection<String> vmIds);

   /**
    * Current NS groups keyed by realization id.
    */
   Map<String, ManagerNSGroupConfig> getCurrentManagerNSGroupConfig();

   /**
    * Current NS groups keyed by realization id, filtered by the field map.
    */
   Map<String, ManagerNSGroupConfig> getCurrentManagerNSGroupConfigByFilter(
         Map<String, Collection<String>> queryFieldMap);

   /**
    * NS groups as they stood over the interval, keyed by realization id, filtered by the field map.
    */
   Map<String, ManagerNSGroupConfig> getManagerNSGroupConfigByFilter(Interval interval,
         Map<String, Collection<String>> queryFieldMap);
}
