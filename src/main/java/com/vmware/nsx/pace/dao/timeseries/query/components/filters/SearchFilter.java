/*
 * For dimension display_name and text web, it is written as type search with dimension
 * display_name and a nested query of type contains and value web.
 */
package com.vmware.nsx.pace.dao.timeseries.query.components.filters;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.nsx.pace.dao.timeseries.query.components.filters.search.ContainsSearchQuerySpec;

import lombok.Builder;
import lombok.Getter;

/**
 * Passes the rows whose dimension matches the search query.
 */
@Getter
@Builder(builderMethodName = "newBuilder", setterPrefix = "with")
@JsonTypeName("search")
public class SearchFilter extends AbstractFilter {
   private String dimension;
   private ContainsSearchQuerySpec query;
}
