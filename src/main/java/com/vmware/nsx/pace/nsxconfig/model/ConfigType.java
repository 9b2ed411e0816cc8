package com.vmware.nsx.pace.nsxconfig.model;

/**
 * The config_type of a row: its model class's name without the Policy or Manager prefix and the
 * Config suffix.
 */
public enum ConfigType {
   DOMAIN,
   DFW_RULE,
   GROUP,
   DFW_POLICY,
   SERVICE,
   SERVICE_ENTRY,
   CONTEXT_PROFILE,
   SEGMENT_PORT,
   NS_GROUP,
   VIRTUAL_MACHINE,
   PHYSICAL_SERVER,
   CONTAINER_CLUSTER,
   CONTAINER_NAMESPACE,
   CONTAINER_SERVICE,
   CONTAINER_POD
}
