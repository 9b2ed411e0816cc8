package com.vmware.nsx.pace.nsxconfig.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A realized virtual machine.
 */
@Getter
@Setter
public class ManagerVirtualMachineConfig extends AbstractNsxConfigResource {
   /**
    * These read bios_id, computer_name, distribution and os_info under the inherited snake_case
    * naming.
    */
   private String biosId;
   private String computerName;
   private String distribution;
   private String osInfo;
}
