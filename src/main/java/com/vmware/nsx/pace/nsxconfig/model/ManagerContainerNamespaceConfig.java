package com.vmware.nsx.pace.nsxconfig.model;

/**
 * A realized container namespace.
 */
public class ManagerContainerNamespaceConfig extends AbstractNsxConfigResource {
}
