package com.vmware.nsx.pace.nsxconfig.model;

/**
 * A policy firewall policy.
 */
public class PolicyDfwPolicyConfig extends AbstractNsxConfigResource {
}
