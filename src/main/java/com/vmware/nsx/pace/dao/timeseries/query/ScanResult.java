package com.vmware.nsx.pace.dao.timeseries.query;

import java.util.List;

import lombok.Getter;

/**
 * The rows of one segment of a scan result.
 */
@Getter
public class ScanResult<T> {
   private List<T> events;
}
