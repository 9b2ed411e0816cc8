package com.vmware.nsx.pace.nsxconfig.model;

/**
 * A realized firewall rule.
 */
public class ManagerDfwRuleConfig extends AbstractNsxConfigResource {
}
