/*
 * Supplies granularity names; ALL.getName() gives all, which a SimpleGranularity writes as the
 * bare string all.
 */
package com.vmware.nsx.pace.dao.timeseries.query.components.granularities;

/**
 * Names of the simple granularities.
 */
public enum SimpleGranularityType {
   ALL("all");

   private final String name;

   SimpleGranularityType(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }
}
