/*
 * Written with type listFiltered; it wraps another dimension spec, which is serialized with its
 * own type name.
 */
package com.vmware.nsx.pace.dao.timeseries.query.components.dimensionspecs;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * A multi-value dimension that keeps only the listed values.
 */
@Getter
@Builder(builderMethodName = "newBuilder", setterPrefix = "with")
@JsonTypeName("listFiltered")
public class ListFilteredDimensionSpec extends AbstractDimensionSpec {
   /**
    * Any AbstractDimensionSpec, such as a DefaultDimensionSpec naming the column.
    */
   private AbstractDimensionSpec delegate;
   private List<String> values;
}
