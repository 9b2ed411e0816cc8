package com.vmware.nsx.pace.nsxconfig.model;

/**
 * A policy domain.
 */
public class PolicyDomainConfig extends AbstractNsxConfigResource {
}
