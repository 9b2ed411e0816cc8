/*
 * Stand-in for the maker's logging library, which no registry serves: only what this project calls,
 * handed on to SLF4J.
 */
package com.vmware.nsx.logging;

import org.slf4j.LoggerFactory;

/**
 * Writes to the SLF4J logger named by the message id.
 */
public final class Logger {

   private final org.slf4j.Logger delegate;

   private Logger(org.slf4j.Logger delegate) {
      this.delegate = delegate;
   }

   public static Logger getLogger(LogMessageId id) {
      return new Logger(LoggerFactory.getLogger(id.name()));
   }

   public void info(String format, Object... args) {
      delegate.info(format, args);
   }

   /**
    * Logs with the error code in front of the message.
    */
   public void error(int id, String format, Object... args) {
      delegate.error("[" + id + "] " + format, args);
   }
}
