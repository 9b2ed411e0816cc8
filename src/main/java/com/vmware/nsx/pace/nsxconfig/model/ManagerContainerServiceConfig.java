package com.vmware.nsx.pace.nsxconfig.model;

/**
 * A realized container service.
 */
public class ManagerContainerServiceConfig extends AbstractNsxConfigResource {
}
