/*
 * Builds a Spring context by scanning com.vmware.nsx.pace, takes the NsxConfigQueryService bean
 * and calls five of its query methods in turn, printing a label and the pretty-printed JSON of
 * each result.
 */
package com.vmware.nsx.pace.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.vmware.nsx.pace.nsxconfig.model.PolicyGroupConfig;
import com.vmware.nsx.pace.nsxconfig.service.query.NsxConfigQueryService;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Wires the library as a caller does and runs each job once on the sample data of
 * stubs/druid-data.json, printing the results as JSON. The broker URL comes from druid.broker.url.
 */
public class NsxConfigQueryExample {

   public static void main(String[] args) throws Exception {
      // Constructing the context with a package scans and refreshes it at once; try-with-resources
      // closes it and its beans when main ends or throws.
      try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.vmware.nsx.pace")) {
         NsxConfigQueryService service = context.getBean(NsxConfigQueryService.class);
         // Prints each result with the model's Jackson naming, so realizationId appears as mp_uuid
         // and displayName as display_name.
         ObjectWriter json = new ObjectMapper().writerWithDefaultPrettyPrinter();
         String webPath = "/infra/domains/default/groups/web";
         String dbPath = "/infra/domains/default/groups/db";

         System.out.println("getLastConfigUpdate(PolicyGroupConfig, " + webPath + ", path):");
         // The third argument names the column matched against the id; here it is path on the
         // policy group rows.
         System.out.println(json.writeValueAsString(service.getLastConfigUpdate(PolicyGroupConfig.class, webPath, "path")));
         System.out.println("getCurrentManagerNSGroupConfigByPolicyPath([web, db]):");
         System.out.println(json.writeValueAsString(service.getCurrentManagerNSGroupConfigByPolicyPath(List.of(webPath, dbPath))));
         System.out.println("getCurrentManagerVirtualMachineConfigById([vm-web-01, vm-db-02]):");
         System.out.println(json.writeValueAsString(service.getCurrentManagerVirtualMachineConfigById(List.of("vm-web-01", "vm-db-02"))));
         System.out.println("getCurrentManagerNSGroupConfig():");
         System.out.println(json.writeValueAsString(service.getCurrentManagerNSGroupConfig()));
         System.out.println("getCurrentManagerNSGroupConfigByFilter(effective_and_related_compute_members = [vm-web-01]):");
         // Keys are column names, here the member column, and each maps to the values to filter
         // on.
         System.out.println(json.writeValueAsString(service.getCurrentManagerNSGroupConfigByFilter(
               Map.of("effective_and_related_compute_members", List.of("vm-web-01")))));
      }
   }
}
