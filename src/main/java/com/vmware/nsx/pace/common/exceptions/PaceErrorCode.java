package com.vmware.nsx.pace.common.exceptions;

/**
 * Error codes written with error logs.
 */
public enum PaceErrorCode {
   DRUID_QUERY_EXCEPTION(1001),
   VISUALIZATION_QUERY_EXEC_ERROR(1002);

   private final int id;

   PaceErrorCode(int id) {
      this.id = id;
   }

   public int getId() {
      return id;
   }
}
