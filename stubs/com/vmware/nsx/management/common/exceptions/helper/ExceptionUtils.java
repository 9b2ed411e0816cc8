/*
 * Stand-in for the maker's exceptions library, which no registry serves: only what this project calls,
 * handed on to Guava.
 */
package com.vmware.nsx.management.common.exceptions.helper;

import com.google.common.base.Throwables;

/**
 * Exception helpers.
 */
public final class ExceptionUtils {

   private ExceptionUtils() {
   }

   public static String getStackTraceAsString(Throwable throwable) {
      return Throwables.getStackTraceAsString(throwable);
   }
}
