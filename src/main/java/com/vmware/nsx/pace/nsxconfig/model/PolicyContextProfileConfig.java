package com.vmware.nsx.pace.nsxconfig.model;

/**
 * A policy context profile.
 */
public class PolicyContextProfileConfig extends AbstractNsxConfigResource {
}
