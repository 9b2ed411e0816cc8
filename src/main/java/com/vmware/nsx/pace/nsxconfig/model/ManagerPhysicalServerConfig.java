package com.vmware.nsx.pace.nsxconfig.model;

/**
 * A realized physical server.
 */
public class ManagerPhysicalServerConfig extends AbstractNsxConfigResource {
}
