package com.vmware.nsx.pace.dao.timeseries.query;

import java.util.Map;

import lombok.Value;

/**
 * Paging of a select query: how many events, and where each segment's last page ended.
 */
@Value
public class PagingSpec {
   int threshold;
   boolean fromNext;
   Map<String, Integer> pagingIdentifiers;
}
