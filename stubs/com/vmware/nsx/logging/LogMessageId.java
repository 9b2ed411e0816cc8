/*
 * Stand-in for the maker's logging library, which no registry serves: only what this project calls.
 */
package com.vmware.nsx.logging;

/**
 * The log a message belongs to.
 */
public enum LogMessageId {
   NSX_INTELLIGENCE
}
