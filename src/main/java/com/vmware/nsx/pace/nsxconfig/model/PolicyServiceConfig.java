package com.vmware.nsx.pace.nsxconfig.model;

/**
 * A policy service.
 */
public class PolicyServiceConfig extends AbstractNsxConfigResource {
}
