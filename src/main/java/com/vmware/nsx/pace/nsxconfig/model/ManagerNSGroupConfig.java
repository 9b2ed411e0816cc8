package com.vmware.nsx.pace.nsxconfig.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A realized NS group and its members.
 */
@Getter
@Setter
public class ManagerNSGroupConfig extends AbstractNsxConfigResource {
   /**
    * Read from effective_and_related_compute_members by the inherited snake_case naming; a single
    * string in that column becomes a one-element list.
    */
   private List<String> effectiveAndRelatedComputeMembers;
   private List<String> membershipTypes;
   private List<String> ipSetContents;
}
