/*
 * Stand-in for the maker's exceptions library, which no registry serves: only what this project calls.
 */
package com.vmware.nsx.management.common.exceptions;

/**
 * An argument that the call cannot work with.
 */
public class InvalidArgumentException extends RuntimeException {

   public InvalidArgumentException(String message) {
      super(message);
   }
}
