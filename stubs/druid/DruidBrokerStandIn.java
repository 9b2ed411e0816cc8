/*
 * Stand-in for the Apache Druid broker, which no registry serves: a small working replacement that
 * answers POST /druid/v2 for the native scan and groupBy queries this project sends, evaluated over
 * rows loaded from a JSON file of the form {"<data source>": [{"__time": "<ISO-8601>", ...}, ...]}.
 */
package druid;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers Druid native queries over the rows of a JSON file.
 */
public final class DruidBrokerStandIn {

   private static final ObjectMapper MAPPER = new ObjectMapper();

   private final Map<String, List<ObjectNode>> rowsByDataSource;

   private DruidBrokerStandIn(Map<String, List<ObjectNode>> rowsByDataSource) {
      this.rowsByDataSource = rowsByDataSource;
   }

   /**
    * Serves the rows of the data file on the loopback port (0 takes a free one).
    */
   public static HttpServer start(Path dataFile, int port) throws IOException {
      DruidBrokerStandIn broker = new DruidBrokerStandIn(
            MAPPER.readValue(dataFile.toFile(), new TypeReference<Map<String, List<ObjectNode>>>() {
            }));
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/druid/v2", broker::handle);
      server.start();
      return server;
   }

   /**
    * Takes the data file and the port.
    */
   public static void main(String[] args) throws IOException {
      HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
      System.out.println("Druid broker stand-in serving " + args[0] + " on port " + server.getAddress().getPort());
   }

   private void handle(HttpExchange exchange) throws IOException {
      int status = 200;
      JsonNode reply;
      try {
         reply = answer(MAPPER.readTree(exchange.getRequestBody()));
      } catch (IllegalArgumentException ex) {
         status = 400;
         reply = MAPPER.createObjectNode().put("error", ex.getMessage());
      }
      byte[] body = MAPPER.writeValueAsBytes(reply);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(body);
      }
   }

   private JsonNode answer(JsonNode query) {
      String queryType = query.path("queryType").asText();
      // Only scan and groupBy queries are answered and anything else gets a 400 here, while Druid
      // also serves other query types such as timeseries and topN.
      if (!queryType.equals("scan") && !queryType.equals("groupBy")) {
         throw new IllegalArgumentException("Unsupported queryType: " + queryType);
      }
      // Only the object form of the data source is read, so a data source given as a plain string
      // matches no rows here, where Druid accepts both forms.
      String dataSource = query.path("dataSource").path("name").asText();
      List<ObjectNode> rows = new ArrayList<>();
      for (ObjectNode row : rowsByDataSource.getOrDefault(dataSource, List.of())) {
         if (inIntervals(time(row), query.path("intervals")) && passes(row, query.get("filter"))) {
            rows.add(row);
         }
      }
      return queryType.equals("scan") ? scan(query, dataSource, rows) : groupBy(query, rows);
   }

   private static long time(JsonNode row) {
      return Instant.parse(row.path("__time").asText()).toEpochMilli();
   }

   /**
    * Start inclusive, end exclusive, in any of the "start/end" intervals.
    */
   private static boolean inIntervals(long time, JsonNode intervals) {
      for (JsonNode interval : intervals) {
         // Each interval must be two full UTC instants split on "/", since Instant.parse rejects
         // the period forms Druid also accepts.
         String[] bounds = interval.asText().split("/");
         if (Instant.parse(bounds[0]).toEpochMilli() <= time && time < Instant.parse(bounds[1]).toEpochMilli()) {
            return true;
         }
      }
      return false;
   }

   /**
    * The column's values as text: none when it is missing or null, each element of a multi-value column.
    */
   private static List<String> values(JsonNode row, String column) {
      JsonNode node = row.get(column);
      List<String> values = new ArrayList<>();
      if (node == null || node.isNull()) {
         return values;
      }
      if (node.isArray()) {
         node.forEach(value -> values.add(value.asText()));
      } else {
         values.add(node.asText());
      }
      return values;
   }

   private static boolean passes(JsonNode row, JsonNode filter) {
      if (filter == null) {
         return true;
      }
      String type = filter.path("type").asText();
      List<String> values = type.equals("and") || type.equals("or") ? List.of()
            : values(row, filter.path("dimension").asText());
      // Only the and, or, selector, in and search filters are evaluated, so a filter type Druid
      // knows, such as not or bound, gets a 400 here.
      switch (type) {
         case "and":
            for (JsonNode field : filter.path("fields")) {
               if (!passes(row, field)) {
                  return false;
               }
            }
            return true;
         case "or":
            for (JsonNode field : filter.path("fields")) {
               if (passes(row, field)) {
                  return true;
               }
            }
            return false;
         case "selector":
            JsonNode value = filter.get("value");
            return value == null || value.isNull() ? values.isEmpty() : values.contains(value.asText());
         case "in":
            Set<String> wanted = new HashSet<>();
            filter.path("values").forEach(v -> wanted.add(v.asText()));
            return values.stream().anyMatch(wanted::contains);
         case "search":
            if (!filter.path("query").path("type").asText().equals("contains")) {
               throw new IllegalArgumentException("Unsupported search query: " + filter.path("query"));
            }
            // The contains search always matches without regard to case and ignores any
            // caseSensitive flag in the query.
            String text = filter.path("query").path("value").asText().toLowerCase();
            return values.stream().anyMatch(v -> v.toLowerCase().contains(text));
         default:
            throw new IllegalArgumentException("Unsupported filter type: " + type);
      }
   }

   /**
    * Rows in the asked time order, then the limit, then only the named columns; __time in ms.
    */
   private static JsonNode scan(JsonNode query, String dataSource, List<ObjectNode> rows) {
      String order = query.path("order").asText();
      if (order.equals("descending")) {
         rows.sort(Comparator.comparingLong(DruidBrokerStandIn::time).reversed());
      } else if (order.equals("ascending")) {
         rows.sort(Comparator.comparingLong(DruidBrokerStandIn::time));
      }
      if (query.hasNonNull("limit") && rows.size() > query.get("limit").asLong()) {
         rows = rows.subList(0, query.get("limit").asInt());
      }
      ArrayNode result = MAPPER.createArrayNode();
      if (rows.isEmpty()) {
         return result;
      }
      Set<String> columns = new LinkedHashSet<>();
      query.path("columns").forEach(column -> columns.add(column.asText()));
      if (columns.isEmpty()) {
         rows.forEach(row -> row.fieldNames().forEachRemaining(columns::add));
      }
      ArrayNode events = MAPPER.createArrayNode();
      for (ObjectNode row : rows) {
         ObjectNode event = events.addObject();
         for (String column : columns) {
            if (column.equals("__time")) {
               event.put(column, time(row));
            } else if (row.has(column)) {
               event.set(column, row.get(column));
            }
         }
      }
      // All matching rows come back as one segment whose segmentId is the data source name, not a
      // real Druid segment identifier.
      ObjectNode segment = result.addObject().put("segmentId", dataSource);
      columns.forEach(segment.putArray("columns")::add);
      segment.set("events", events);
      return result;
   }

   /**
    * Granularity "all": each row exploded over its dimension values, grouped by them, and aggregated.
    */
   private static JsonNode groupBy(JsonNode query, List<ObjectNode> rows) {
      // Only granularity "all" is handled, while Druid also groups by time buckets.
      if (!query.path("granularity").asText().equals("all")) {
         throw new IllegalArgumentException("Unsupported granularity: " + query.path("granularity"));
      }
      List<String> dimensions = new ArrayList<>();
      List<Set<String>> kept = new ArrayList<>();
      for (JsonNode spec : query.path("dimensions")) {
         boolean listFiltered = spec.path("type").asText().equals("listFiltered");
         dimensions.add((listFiltered ? spec.path("delegate") : spec).path("dimension").asText());
         Set<String> listed = null;
         if (listFiltered) {
            listed = new HashSet<>();
            for (JsonNode value : spec.path("values")) {
               listed.add(value.asText());
            }
         }
         kept.add(listed);
      }
      Map<List<String>, List<ObjectNode>> groups = new LinkedHashMap<>();
      for (ObjectNode row : rows) {
         List<List<String>> combinations = new ArrayList<>();
         combinations.add(new ArrayList<>());
         for (int i = 0; i < dimensions.size(); i++) {
            List<String> values = values(row, dimensions.get(i));
            if (kept.get(i) != null) {
               values.retainAll(kept.get(i));
            }
            if (values.isEmpty()) {
               values.add(null);
            }
            List<List<String>> next = new ArrayList<>();
            for (List<String> combination : combinations) {
               for (String value : values) {
                  List<String> longer = new ArrayList<>(combination);
                  longer.add(value);
                  next.add(longer);
               }
            }
            combinations = next;
         }
         combinations.forEach(key -> groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row));
      }
      ArrayNode result = MAPPER.createArrayNode();
      String timestamp = query.path("intervals").path(0).asText().split("/")[0];
      groups.forEach((key, groupRows) -> {
         ObjectNode event = result.addObject().put("version", "v1").put("timestamp", timestamp).putObject("event");
         for (int i = 0; i < dimensions.size(); i++) {
            event.put(dimensions.get(i), key.get(i));
         }
         for (JsonNode aggregator : query.path("aggregations")) {
            aggregate(aggregator, groupRows, event);
         }
      });
      return result;
   }

   /**
    * Puts the aggregator's value over the rows under its name: the value in the newest row for the
    * last aggregators (0 or null over no rows), the inner aggregator over the passing rows for filtered.
    */
   private static void aggregate(JsonNode aggregator, List<ObjectNode> rows, ObjectNode event) {
      String type = aggregator.path("type").asText();
      if (type.equals("filtered")) {
         List<ObjectNode> passing = new ArrayList<>();
         for (ObjectNode row : rows) {
            if (passes(row, aggregator.get("filter"))) {
               passing.add(row);
            }
         }
         aggregate(aggregator.path("aggregator"), passing, event);
         return;
      }
      // Beyond filtered, only longLast and stringLast are computed, out of the many aggregator
      // types Druid offers.
      if (!type.equals("longLast") && !type.equals("stringLast")) {
         throw new IllegalArgumentException("Unsupported aggregator type: " + type);
      }
      ObjectNode newest = null;
      for (ObjectNode row : rows) {
         if (newest == null || time(row) >= time(newest)) {
            newest = row;
         }
      }
      String name = aggregator.path("name").asText();
      String field = aggregator.path("fieldName").asText();
      JsonNode value = newest == null ? null : field.equals("__time") ? MAPPER.valueToTree(time(newest)) : newest.get(field);
      if (type.equals("longLast")) {
         event.put(name, value == null ? 0L : value.asLong());
      } else {
         event.put(name, value == null || value.isNull() ? null : value.asText());
      }
   }
}
