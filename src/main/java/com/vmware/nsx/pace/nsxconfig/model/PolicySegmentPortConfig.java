package com.vmware.nsx.pace.nsxconfig.model;

/**
 * A policy segment port.
 */
public class PolicySegmentPortConfig extends AbstractNsxConfigResource {
}
