/*
 * Turns query objects into JSON, posts them to the Druid broker's native query endpoint and reads
 * the JSON array it returns into typed result lists. The three query methods differ only in the
 * result wrapper class they hand to post. Post builds the generic list type from that wrapper and
 * the caller's row type. The broker URL is read from the injected properties on every call, and
 * one HTTP client and one shared mapper serve all calls.
 */
package com.vmware.nsx.pace.dao.druid;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.vmware.nsx.pace.dao.timeseries.TimeSeriesDao;
import com.vmware.nsx.pace.dao.timeseries.query.GroupByQuery;
import com.vmware.nsx.pace.dao.timeseries.query.GroupByResult;
import com.vmware.nsx.pace.dao.timeseries.query.ScanQuery;
import com.vmware.nsx.pace.dao.timeseries.query.ScanResult;
import com.vmware.nsx.pace.dao.timeseries.query.SelectQuery;
import com.vmware.nsx.pace.dao.timeseries.query.SelectResult;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Runs Druid native queries on the broker over HTTP.
 */
@Repository
public class TimeSeriesDaoImpl implements TimeSeriesDao {

   /**
    * Nulls are left out of the queries; rows may hold columns the model lacks, and a groupBy row
    * holds a single value of a multi-value dimension.
    */
   private static final ObjectMapper MAPPER = new ObjectMapper()
         .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
         .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
         .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

   /**
    * Created once with the bean and reused for every query.
    */
   private final HttpClient httpClient = HttpClient.newHttpClient();
   /**
    * Field-injected, so post only works on an instance built by Spring; on one made with new it is
    * null.
    */
   @Autowired
   private TimeseriesDbProperties timeseriesDbProperties;

   @Override
   public <T> List<ScanResult<T>> scanQuery(ScanQuery query, Class<T> rowType)
         throws IOException, InterruptedException {
      // For example, a ManagerVirtualMachineConfig row type reads the reply as a list of
      // ScanResult<ManagerVirtualMachineConfig>.
      return post(query, ScanResult.class, rowType);
   }

   @Override
   public <T> List<SelectResult<T>> selectQuery(SelectQuery query, Class<T> rowType)
         throws IOException, InterruptedException {
      return post(query, SelectResult.class, rowType);
   }

   @Override
   public <T> List<GroupByResult<T>> groupByQuery(GroupByQuery query, Class<T> rowType)
         throws IOException, InterruptedException {
      return post(query, GroupByResult.class, rowType);
   }

   /**
    * Posts the query and reads the reply's array into a mutable list of resultType<rowType>. A
    * reply other than 2xx throws an IOException with its body.
    */
   private <R> List<R> post(Object query, Class<?> resultType, Class<?> rowType)
         throws IOException, InterruptedException {
      HttpRequest request = HttpRequest.newBuilder(URI.create(timeseriesDbProperties.getBrokerUrl() + "/druid/v2"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(query))).build();
      HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
      // Integer division keeps only the status class: 204 gives 2 and passes, while 404 gives 4
      // and 500 gives 5, and both throw.
      if (response.statusCode() / 100 != 2) {
         throw new IOException("Druid query failed with HTTP " + response.statusCode() + ": " + response.body());
      }
      TypeFactory types = MAPPER.getTypeFactory();
      // The raw wrapper class is given its row type at run time, since generics are erased and
      // Class<T> alone cannot carry ScanResult<T>.
      JavaType listType = types.constructCollectionType(ArrayList.class,
            types.constructParametricType(resultType, rowType));
      return MAPPER.readValue(response.body(), listType);
   }
}
