package com.vmware.nsx.pace.nsxconfig.model;

/**
 * A policy group.
 */
public class PolicyGroupConfig extends AbstractNsxConfigResource {
}
