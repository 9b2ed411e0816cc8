/*
 * Starts a local HTTP server that answers Druid queries from stubs/druid-data.json, wires the
 * library against its port and checks each NsxConfigQueryService method against that data. One
 * server and one context are shared by all tests and closed after them. The error test wires a
 * second context against a port with nothing listening and counts the error lines written to
 * stderr.
 */
package com.vmware.nsx.pace.nsxconfig.service.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.vmware.nsx.management.common.exceptions.InvalidArgumentException;
import com.vmware.nsx.pace.dao.timeseries.Interval;
import com.vmware.nsx.pace.nsxconfig.model.ManagerNSGroupConfig;
import com.vmware.nsx.pace.nsxconfig.model.ManagerVirtualMachineConfig;
import com.vmware.nsx.pace.nsxconfig.model.PolicyGroupConfig;

import druid.DruidBrokerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * The jobs of NsxConfigQueryService, wired as a caller wires the library, against the Druid broker
 * stand-in serving stubs/druid-data.json.
 */
class NsxConfigQueryServiceImplTest {

   private static HttpServer broker;
   private static AnnotationConfigApplicationContext context;
   private static NsxConfigQueryService service;

   @BeforeAll
   static void startBroker() throws IOException {
      // The port the server is bound to is read back from its address, so the context follows
      // whatever port it got.
      broker = DruidBrokerStandIn.start(Path.of("stubs/druid-data.json"), 0);
      context = wire("http://localhost:" + broker.getAddress().getPort());
      service = context.getBean(NsxConfigQueryService.class);
   }

   @AfterAll
   static void stopBroker() {
      context.close();
      broker.stop(0);
   }

   /**
    * A component scan of the library with druid.broker.url set.
    */
   private static AnnotationConfigApplicationContext wire(String brokerUrl) {
      AnnotationConfigApplicationContext wired = new AnnotationConfigApplicationContext();
      // addFirst puts this source ahead of the others, so the druid.broker.url set here wins over
      // any other value, including the default in TimeseriesDbProperties.
      wired.getEnvironment().getPropertySources()
            .addFirst(new MapPropertySource("test", Map.of("druid.broker.url", brokerUrl)));
      wired.scan("com.vmware.nsx.pace");
      // Properties must be in place before refresh, because refresh creates the beans and resolves
      // their @Value fields.
      wired.refresh();
      return wired;
   }

   private static Set<String> members(ManagerNSGroupConfig group) {
      // Compared as a set, so the member order in the data does not matter.
      return new HashSet<>(group.getEffectiveAndRelatedComputeMembers());
   }

   @Test
   void lastConfigUpdateIsTheNewestMatchingRow() {
      // Keyed on mp_uuid; the newest row is expected, so its display name is web-servers, while
      // the earlier-interval test sees web.
      ManagerNSGroupConfig group = service.getLastConfigUpdate(ManagerNSGroupConfig.class, "nsgroup-web", "mp_uuid");
      assertEquals("web-servers", group.getDisplayName());
      assertEquals(Set.of("vm-web-01", "vm-db-01"), members(group));
      assertEquals("/infra/domains/default/groups/web", group.getPolicyIntentPath());

      // The same lookup on the policy group type, keyed on path instead.
      PolicyGroupConfig policyGroup = service.getLastConfigUpdate(PolicyGroupConfig.class,
            "/infra/domains/default/groups/web", "path");
      assertEquals("web-servers", policyGroup.getDisplayName());
      assertEquals(1L, policyGroup.getRevision());
   }

   @Test
   void currentVirtualMachinesByIdAreTheNewestRows() {
      Map<String, ManagerVirtualMachineConfig> vms = service
            .getCurrentManagerVirtualMachineConfigById(List.of("vm-web-01", "vm-db-02"));
      assertEquals(Set.of("vm-web-01", "vm-db-02"), vms.keySet());
      assertEquals("Ubuntu 22.04", vms.get("vm-web-01").getOsInfo());
      assertEquals("db-02", vms.get("vm-db-02").getComputerName());

      // An id with no rows yields an empty map, not null.
      assertEquals(Map.of(), service.getCurrentManagerVirtualMachineConfigById(List.of("vm-none")));
   }

   @Test
   void currentNsGroupsByPolicyPathHoldTheirCurrentMembers() {
      String web = "/infra/domains/default/groups/web";
      String db = "/infra/domains/default/groups/db";
      Map<String, ManagerNSGroupConfig> groups = service.getCurrentManagerNSGroupConfigByPolicyPath(List.of(web, db));
      assertEquals(Set.of(web, db), groups.keySet());
      assertEquals("nsgroup-web", groups.get(web).getRealizationId());
      assertEquals(Set.of("vm-web-01", "vm-db-01"), members(groups.get(web)));
      assertFalse(groups.get(web).isDeleted());
      // A group marked deleted is still returned, along with its members.
      assertTrue(groups.get(db).isDeleted());
      assertEquals(Set.of("vm-db-01", "vm-db-02"), members(groups.get(db)));
   }

   @Test
   void currentNsGroupsAreKeyedByRealizationIdAndHoldNoVm() {
      Map<String, ManagerNSGroupConfig> groups = service.getCurrentManagerNSGroupConfig();
      assertEquals(Set.of("nsgroup-web", "nsgroup-db"), groups.keySet());
      assertEquals(Set.of("vm-web-01", "vm-db-01"), members(groups.get("nsgroup-web")));
      assertTrue(groups.get("nsgroup-db").isDeleted());
   }

   @Test
   void currentNsGroupsByFilterHoldTheListedMember() {
      Map<String, ManagerNSGroupConfig> groups = service.getCurrentManagerNSGroupConfigByFilter(Map.of(
            "effective_and_related_compute_members", List.of("vm-web-01"), "not_a_query_field", List.of("x")));
      assertEquals(Set.of("nsgroup-web"), groups.keySet());
      // Only the listed member remains in the list, although the same group's current members
      // include vm-db-01 in the other tests.
      assertEquals(List.of("vm-web-01"), groups.get("nsgroup-web").getEffectiveAndRelatedComputeMembers());
   }

   @Test
   void nsGroupsByFilterOverAnEarlierIntervalAreAsTheyWereThen() {
      Interval beforeChange = new Interval(Instant.EPOCH, Instant.parse("2026-02-01T00:00:00Z"));
      // A null field map is accepted. The interval ends before the group changed, so its older
      // name and members are expected.
      ManagerNSGroupConfig web = service.getManagerNSGroupConfigByFilter(beforeChange, null).get("nsgroup-web");
      assertEquals("web", web.getDisplayName());
      assertEquals(Set.of("vm-web-01", "vm-web-02"), members(web));
   }

   /**
    * A subclass of a model class has no data source.
    */
   private static class UnlistedGroupConfig extends ManagerNSGroupConfig {
   }

   @Test
   void errorPaths() throws IOException {
      // A null id gives null rather than an exception, while a null key column and a model class
      // with no data source both throw.
      assertNull(service.getLastConfigUpdate(ManagerNSGroupConfig.class, null, "mp_uuid"));
      assertThrows(IllegalArgumentException.class,
            () -> service.getLastConfigUpdate(ManagerNSGroupConfig.class, "nsgroup-web", null));
      assertThrows(InvalidArgumentException.class,
            () -> service.getLastConfigUpdate(UnlistedGroupConfig.class, "nsgroup-web", "mp_uuid"));

      int closedPort;
      // Binding to port 0 takes a free port, and closing the socket at once leaves nothing
      // listening there, so each query fails to connect.
      try (ServerSocket socket = new ServerSocket(0)) {
         closedPort = socket.getLocalPort();
      }
      PrintStream stderr = System.err;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      // The logger's error lines are captured from stderr through an autoflushing stream; the
      // finally block restores the real stderr even if an assertion fails.
      System.setErr(new PrintStream(log, true));
      try (AnnotationConfigApplicationContext down = wire("http://localhost:" + closedPort)) {
         NsxConfigQueryService noBroker = down.getBean(NsxConfigQueryService.class);
         // Each failing call returns its empty result: null for the single lookup and an empty map
         // for the map methods.
         assertNull(noBroker.getLastConfigUpdate(ManagerNSGroupConfig.class, "nsgroup-web", "mp_uuid"));
         assertEquals(Map.of(), noBroker.getCurrentManagerNSGroupConfig());
         assertEquals(Map.of(), noBroker.getCurrentManagerNSGroupConfigByPolicyPath(List.of("/infra")));
      } finally {
         System.setErr(stderr);
      }
      // Each of the three failed queries is logged as an error.
      assertEquals(3, log.toString().split("ERROR .*Query execution exception", -1).length - 1);
   }
}
