package com.vmware.nsx.pace.nsxconfig.model;

/**
 * A policy service entry.
 */
public class PolicyServiceEntryConfig extends AbstractNsxConfigResource {
}
