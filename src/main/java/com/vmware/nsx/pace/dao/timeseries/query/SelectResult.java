package com.vmware.nsx.pace.dao.timeseries.query;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;

/**
 * One page of a select result.
 */
public class SelectResult<T> {

   @JsonProperty
   private Page<T> result;

   public List<EventsHolder<T>> getEventList() {
      return result.events;
   }

   private static class Page<T> {
      @JsonProperty
      private List<EventsHolder<T>> events;
   }

   /**
    * One event of the page.
    */
   @Getter
   public static class EventsHolder<T> {
      private T event;
   }
}
