package com.vmware.nsx.pace.nsxconfig.model;

/**
 * A policy firewall rule.
 */
public class PolicyDfwRuleConfig extends AbstractNsxConfigResource {
}
