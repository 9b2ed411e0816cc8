package com.vmware.nsx.pace.nsxconfig.model;

/**
 * A realized container cluster.
 */
public class ManagerContainerClusterConfig extends AbstractNsxConfigResource {
}
