package com.vmware.nsx.pace.nsxconfig.model;

/**
 * A realized container pod.
 */
public class ManagerContainerPodConfig extends AbstractNsxConfigResource {
}
