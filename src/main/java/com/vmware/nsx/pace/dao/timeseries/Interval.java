package com.vmware.nsx.pace.dao.timeseries;

import com.fasterxml.jackson.annotation.JsonValue;

import java.time.Instant;

import lombok.Value;

/**
 * A time interval, start inclusive and end exclusive.
 */
@Value
public class Interval {
   Instant start;
   Instant end;

   /**
    * Druid's ISO-8601 "start/end" form.
    */
   @JsonValue
   @Override
   public String toString() {
      return start + "/" + end;
   }
}
