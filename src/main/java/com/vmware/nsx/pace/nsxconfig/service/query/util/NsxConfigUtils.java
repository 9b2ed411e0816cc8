package com.vmware.nsx.pace.nsxconfig.service.query.util;

import com.vmware.nsx.pace.nsxconfig.model.AbstractNsxConfigResource;
import com.vmware.nsx.pace.nsxconfig.model.ConfigType;

/**
 * Helpers for NSX config models.
 */
public final class NsxConfigUtils {

   private NsxConfigUtils() {
   }

   /**
    * The model class's ConfigType: its name without the Policy or Manager prefix and the Config
    * suffix, in upper snake case (ManagerNSGroupConfig gives NS_GROUP).
    */
   public static ConfigType getConfigType(Class<? extends AbstractNsxConfigResource> configModelType) {
      String name = configModelType.getSimpleName().replaceFirst("^(Policy|Manager)", "")
            .replaceFirst("Config$", "");
      return ConfigType.valueOf(name.replaceAll("([a-z])([A-Z])|([A-Z])([A-Z][a-z])", "$1$3_$2$4").toUpperCase());
   }
}
