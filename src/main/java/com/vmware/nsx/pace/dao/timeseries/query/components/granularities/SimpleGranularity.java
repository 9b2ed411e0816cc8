package com.vmware.nsx.pace.dao.timeseries.query.components.granularities;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Value;

/**
 * A granularity written by its name.
 */
@Value
public class SimpleGranularity {
   @JsonValue
   String name;
}
