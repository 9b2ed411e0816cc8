/*
 * Written as an object with type default that names one stored dimension, for use as a groupBy
 * grouping column.
 */
package com.vmware.nsx.pace.dao.timeseries.query.components.dimensionspecs;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.Builder;
import lombok.Getter;

/**
 * A dimension taken as it is stored.
 */
@Getter
@Builder(builderMethodName = "newBuilder", setterPrefix = "with")
@JsonTypeName("default")
public class DefaultDimensionSpec extends AbstractDimensionSpec {
   private String dimension;
}
