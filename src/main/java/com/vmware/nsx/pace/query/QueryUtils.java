package com.vmware.nsx.pace.query;

import com.vmware.nsx.pace.dao.timeseries.Interval;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Helpers for building queries.
 */
public final class QueryUtils {

   private QueryUtils() {
   }

   /**
    * From the epoch to now in whole milliseconds: config rows of any age are current until replaced.
    */
   public static Interval getDefaultCurrentInterval() {
      return new Interval(Instant.EPOCH, Instant.now().truncatedTo(ChronoUnit.MILLIS));
   }
}
