/*
 * Holds the Druid broker URL, injected by Spring from configuration and read through a generated
 * getter.
 */
package com.vmware.nsx.pace.dao.druid;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Where the Druid broker is.
 */
@Component
@Getter
public class TimeseriesDbProperties {

   /**
    * Defaults to localhost port 8082 when druid.broker.url is not set.
    */
   @Value("${druid.broker.url:http://localhost:8082}")
   private String brokerUrl;
}
