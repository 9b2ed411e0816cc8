/*
 * Reads NSX configuration records from a time-series store through TimeSeriesDao and turns them
 * into current-state model objects. Single-record lookups pick a table from the model class,
 * filter by key column and config type, and take the newest row. NS group lookups run a group-by
 * query, sort the rows newest first, drop older rows per realization id, and fold what remains
 * into a map keyed by policy path or realization id, unioning member lists and merging deletion
 * markers onto full records. VM lookups hand a column list and filter to the manager VM query
 * service and rekey its result by realization id. Failures of the DAO calls are caught, logged and
 * turned into null or empty results.
 */
package com.vmware.nsx.pace.nsxconfig.service.query;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.management.common.exceptions.InvalidArgumentException;
import com.vmware.nsx.management.common.exceptions.helper.ExceptionUtils;
import com.vmware.nsx.pace.common.exceptions.PaceErrorCode;
import com.vmware.nsx.pace.dao.druid.TimeseriesDbProperties;
import com.vmware.nsx.pace.dao.timeseries.Interval;
import com.vmware.nsx.pace.dao.timeseries.TimeSeriesDao;
import com.vmware.nsx.pace.dao.timeseries.query.GroupByQuery;
import com.vmware.nsx.pace.dao.timeseries.query.GroupByResult;
import com.vmware.nsx.pace.dao.timeseries.query.PagingSpec;
import com.vmware.nsx.pace.dao.timeseries.query.ScanQuery;
import com.vmware.nsx.pace.dao.timeseries.query.SelectQuery;
import com.vmware.nsx.pace.dao.timeseries.query.SelectResult;
import com.vmware.nsx.pace.dao.timeseries.query.components.aggregator.FilteredAggregator;
import com.vmware.nsx.pace.dao.timeseries.query.components.aggregator.LongLastAggregator;
import com.vmware.nsx.pace.dao.timeseries.query.components.aggregator.StringLastAggregator;
import com.vmware.nsx.pace.dao.timeseries.query.components.datasources.TableDataSource;
import com.vmware.nsx.pace.dao.timeseries.query.components.dimensionspecs.AbstractDimensionSpec;
import com.vmware.nsx.pace.dao.timeseries.query.components.dimensionspecs.DefaultDimensionSpec;
import com.vmware.nsx.pace.dao.timeseries.query.components.dimensionspecs.ListFilteredDimensionSpec;
import com.vmware.nsx.pace.dao.timeseries.query.components.filters.AbstractFilter;
import com.vmware.nsx.pace.dao.timeseries.query.components.filters.AndFilter;
import com.vmware.nsx.pace.dao.timeseries.query.components.filters.InFilter;
import com.vmware.nsx.pace.dao.timeseries.query.components.filters.OrFilter;
import com.vmware.nsx.pace.dao.timeseries.query.components.filters.SearchFilter;
import com.vmware.nsx.pace.dao.timeseries.query.components.filters.SelectorFilter;
import com.vmware.nsx.pace.dao.timeseries.query.components.filters.search.ContainsSearchQuerySpec;
import com.vmware.nsx.pace.dao.timeseries.query.components.granularities.SimpleGranularity;
import com.vmware.nsx.pace.dao.timeseries.query.components.granularities.SimpleGranularityType;
import com.vmware.nsx.pace.dao.timeseries.query.components.orderby.DirectionType;
import com.vmware.nsx.pace.nsxconfig.model.AbstractNsxConfigResource;
import com.vmware.nsx.pace.nsxconfig.model.ConfigType;
import com.vmware.nsx.pace.nsxconfig.model.ManagerContainerClusterConfig;
import com.vmware.nsx.pace.nsxconfig.model.ManagerContainerNamespaceConfig;
import com.vmware.nsx.pace.nsxconfig.model.ManagerContainerPodConfig;
import com.vmware.nsx.pace.nsxconfig.model.ManagerContainerServiceConfig;
import com.vmware.nsx.pace.nsxconfig.model.ManagerDfwRuleConfig;
import com.vmware.nsx.pace.nsxconfig.model.ManagerNSGroupConfig;
import com.vmware.nsx.pace.nsxconfig.model.ManagerPhysicalServerConfig;
import com.vmware.nsx.pace.nsxconfig.model.ManagerVirtualMachineConfig;
import com.vmware.nsx.pace.nsxconfig.model.PolicyContextProfileConfig;
import com.vmware.nsx.pace.nsxconfig.model.PolicyDfwPolicyConfig;
import com.vmware.nsx.pace.nsxconfig.model.PolicyDfwRuleConfig;
import com.vmware.nsx.pace.nsxconfig.model.PolicyDomainConfig;
import com.vmware.nsx.pace.nsxconfig.model.PolicyGroupConfig;
import com.vmware.nsx.pace.nsxconfig.model.PolicySegmentPortConfig;
import com.vmware.nsx.pace.nsxconfig.model.PolicyServiceConfig;
import com.vmware.nsx.pace.nsxconfig.model.PolicyServiceEntryConfig;
import com.vmware.nsx.pace.nsxconfig.service.query.util.NsxConfigUtils;
import com.vmware.nsx.pace.query.QueryUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Service to query NSX configuration from the Druid backend.
 */
@Service
public class NsxConfigQueryServiceImpl implements NsxConfigQueryService {

   /**
    * Static logger used only for the summary of merged groups printed by the policy-path lookup;
    * the instance logger below carries every other message, with the same message id.
    */
   private static Logger log = Logger.getLogger(LogMessageId.NSX_INTELLIGENCE);
   /**
    * Runs every scan, select and group-by query built here; each call site wraps it in a try
    * block, logs any exception and falls back to null or an empty list.
    */
   @Autowired
   private TimeSeriesDao timeSeriesDao;
   @Autowired
   private TimeseriesDbProperties timeseriesDbProperties;
   /**
    * Backs the VM lookup: getCurrentManagerVirtualMachineConfigById passes its interval, column
    * set and filter to this service and only rekeys what it returns.
    */
   @Autowired
   private ManagerVmConfigQueryServiceImpl managerVmConfigQueryService;

   private Logger logger = Logger.getLogger(LogMessageId.NSX_INTELLIGENCE);

   private static final String GROUP_ID_SEARCH_DIMENSION_MANAGER_NSGROUP_TABLE = "mp_uuid";
   /**
    * Text form of the deleted flag; the filtered aggregators match rows whose deleted column
    * equals this text, so descriptive fields are taken only from rows not marked deleted.
    */
   private static final String FALSE = "false";
   private static final String TRUE = "true";

   /**
    * Constructor for NsxConfigQueryServiceImpl.
    *
    * @param timeSeriesDao
    * @param timeseriesDbProperties
    * @param managerVmConfigQueryService
    */
   @VisibleForTesting
   public NsxConfigQueryServiceImpl(TimeSeriesDao timeSeriesDao, TimeseriesDbProperties timeseriesDbProperties,
         ManagerVmConfigQueryServiceImpl managerVmConfigQueryService) {
      // Stores the three collaborators in the same fields that carry @Autowired, so an instance
      // built here behaves like one built by injection.
      this.timeSeriesDao = timeSeriesDao;
      this.timeseriesDbProperties = timeseriesDbProperties;
      this.managerVmConfigQueryService = managerVmConfigQueryService;
   }

   /**
    * Always answers with the scan lookup: the newest row whose key column contains the id, or null
    * when the id is null, nothing matches or the query fails.
    */
   @Override
   public <T extends AbstractNsxConfigResource> T getLastConfigUpdate(Class<T> intentType, String id,
         String primaryKeyColumn) {
      return getLastConfigUpdateByScan(intentType, id, primaryKeyColumn);
   }

   /**
    * Select-query form of the same lookup: identical filters, a paging threshold of 1 and
    * descending order, then the first event of the flattened pages. Unlike the scan variant it
    * logs the exception object itself rather than its stack trace text.
    */
   @Deprecated
   private <T extends AbstractNsxConfigResource> T getLastConfigUpdateBySelect(Class<T> intentType, String id,
         String keyColumn) {
      if (id == null) {
         return null;
      }
      if (keyColumn == null) {
         throw new IllegalArgumentException("keyColumn is a required parameter.");
      }

      Interval interval = QueryUtils.getDefaultCurrentInterval();
      SimpleGranularity granularity = new SimpleGranularity(SimpleGranularityType.ALL.getName());
      String dataSourceName = getDataSourceName(intentType);
      List<AbstractFilter> filters = new ArrayList<>();
      filters.add(SearchFilter.newBuilder().withDimension(keyColumn)
            .withQuery(ContainsSearchQuerySpec.newBuilder().withValue(id).build()).build());
      filters.add(SelectorFilter.newBuilder().withDimension("config_type")
            .withValue(NsxConfigUtils.getConfigType(intentType).name()).build());

      // A single event, newest first.
      PagingSpec pagingSpec = new PagingSpec(1, false, new HashMap<>());
      SelectQuery query = SelectQuery.newBuilder()
            .withDataSource(TableDataSource.newBuilder().withName(dataSourceName).build())
            .withGranularity(granularity).withIntervals(Collections.singletonList(interval))
            .withFilter(AndFilter.newBuilder().fields(filters).build()).withPagingSpec(pagingSpec).withDescending(true)
            .build();
      // Flattens every page's event holders into their events and returns the first, or null when
      // no event came back or the query threw.
      try {
         List<T> results = timeSeriesDao.selectQuery(query, intentType).stream()
               .flatMap(t -> t.getEventList().stream()).map(SelectResult.EventsHolder::getEvent)
               .collect(Collectors.toList());
         if (CollectionUtils.isEmpty(results)) {
            return null;
         }
         return results.get(0);
      } catch (Exception ex) {
         logger.error(PaceErrorCode.DRUID_QUERY_EXCEPTION.getId(), "Query execution exception: {}", ex);
         return null;
      }
   }

   private <T extends AbstractNsxConfigResource> T getLastConfigUpdateByScan(Class<T> intentType, String id,
         String keyColumn) {
      // A null id returns null before any query is built; a null key column is treated as a caller
      // error and throws IllegalArgumentException.
      if (id == null) {
         return null;
      }
      if (keyColumn == null) {
         throw new IllegalArgumentException("keyColumn is a required parameter.");
      }

      // Only rows inside the default current interval are searched, so a record last written
      // before it is reported as null.
      Interval interval = QueryUtils.getDefaultCurrentInterval();
      String dataSourceName = getDataSourceName(intentType);
      List<AbstractFilter> filters = new ArrayList<>();
      // Contains search, not equality: an id of abc also matches a key value such as abc-1, so the
      // newest row whose key contains the id is the one returned.
      filters.add(SearchFilter.newBuilder().withDimension(keyColumn)
            .withQuery(ContainsSearchQuerySpec.newBuilder().withValue(id).build()).build());
      // One table holds several config types (see getDataSourceName), so rows are also restricted
      // to the config type derived from the model class.
      filters.add(SelectorFilter.newBuilder().withDimension("config_type")
            .withValue(NsxConfigUtils.getConfigType(intentType).name()).build());

      // A limit of 1 with descending order makes the scan return only the newest matching row in
      // the interval.
      ScanQuery query = ScanQuery.newBuilder()
            .withDataSource(TableDataSource.newBuilder().withName(dataSourceName).build())
            .withIntervals(Collections.singletonList(interval)).withFilter(AndFilter.newBuilder().fields(filters).build())
            .withLimit(1L).withOrder(DirectionType.DESCENDING).build();
      try {
         // Each scan batch is flattened into its events; with the limit of 1 at most one event is
         // expected, and the first is taken.
         List<T> results = timeSeriesDao.scanQuery(query, intentType).stream()
               .flatMap(t -> t.getEvents().stream()).collect(Collectors.toList());
         if (CollectionUtils.isEmpty(results)) {
            return null;
         }
         return results.get(0);
      } catch (Exception ex) {
         // A failed query is logged with its stack trace and answered with null, the same answer
         // as no match.
         logger.error(PaceErrorCode.DRUID_QUERY_EXCEPTION.getId(), "Query execution exception: {}",
               ExceptionUtils.getStackTraceAsString(ex));
         return null;
      }
   }

   /**
    * Maps a config model class to its table: the eight Policy types share the policy intent table,
    * the eight Manager types the manager realization table. Branches are tried in order, and each
    * passes when the given class is the listed class or a supertype of it. Any other class throws
    * InvalidArgumentException; callers invoke this before their try blocks, so the exception
    * reaches their own callers.
    */
   private String getDataSourceName(Class<? extends AbstractNsxConfigResource> configModelType) {
      if (configModelType.isAssignableFrom(PolicyDomainConfig.class)) {
         return "pace2druid_policy_intent_config";
      } else if (configModelType.isAssignableFrom(PolicyDfwRuleConfig.class)) {
         return "pace2druid_policy_intent_config";
      } else if (configModelType.isAssignableFrom(PolicyGroupConfig.class)) {
         return "pace2druid_policy_intent_config";
      } else if (configModelType.isAssignableFrom(PolicyDfwPolicyConfig.class)) {
         return "pace2druid_policy_intent_config";
      } else if (configModelType.isAssignableFrom(PolicyServiceConfig.class)) {
         return "pace2druid_policy_intent_config";
      } else if (configModelType.isAssignableFrom(PolicyServiceEntryConfig.class)) {
         return "pace2druid_policy_intent_config";
      } else if (configModelType.isAssignableFrom(PolicyContextProfileConfig.class)) {
         return "pace2druid_policy_intent_config";
      } else if (configModelType.isAssignableFrom(PolicySegmentPortConfig.class)) {
         return "pace2druid_policy_intent_config";
      } else if (configModelType.isAssignableFrom(ManagerDfwRuleConfig.class)) {
         return "pace2druid_manager_realization_config";
      } else if (configModelType.isAssignableFrom(ManagerNSGroupConfig.class)) {
         return "pace2druid_manager_realization_config";
      } else if (configModelType.isAssignableFrom(ManagerVirtualMachineConfig.class)) {
         return "pace2druid_manager_realization_config";
      } else if (configModelType.isAssignableFrom(ManagerPhysicalServerConfig.class)) {
         return "pace2druid_manager_realization_config";
      } else if (configModelType.isAssignableFrom(ManagerContainerClusterConfig.class)) {
         return "pace2druid_manager_realization_config";
      } else if (configModelType.isAssignableFrom(ManagerContainerNamespaceConfig.class)) {
         return "pace2druid_manager_realization_config";
      } else if (configModelType.isAssignableFrom(ManagerContainerServiceConfig.class)) {
         return "pace2druid_manager_realization_config";
      } else if (configModelType.isAssignableFrom(ManagerContainerPodConfig.class)) {
         return "pace2druid_manager_realization_config";
      } else {
         throw new InvalidArgumentException(
               "No Data Source defined for: " + configModelType.getSimpleName());
      }
   }

   /**
    * Finds the realized manager NS groups behind the given policy group paths and returns one
    * merged config per policy path. Each non-null path becomes a contains search on
    * policy_path_from_tag, and the searches are ORed inside the query of
    * getManagerNSGroupConfigBySearchFilters. groupPaths must not be null, since it is joined for
    * the log line before any check.
    */
   @Override
   @SuppressFBWarnings(value="REVERSE_INULL")
   public Map<String, ManagerNSGroupConfig> getCurrentManagerNSGroupConfigByPolicyPath(List<String> groupPaths) {
      logger.info("Getting current manager NSGroup by policy path for groups {}", String.join(",", groupPaths));
      List<AbstractFilter> searchFilters = new ArrayList<>();
      // An empty list still yields one search filter, so the OR filter passed on is not empty; a
      // list holding only nulls yields no search filters at all.
      if (groupPaths.size() != 0) {
         for (String groupPath : groupPaths) {
            if (groupPath != null) {
               searchFilters.add(SearchFilter.newBuilder()
                  .withDimension("policy_path_from_tag")
                  .withQuery(ContainsSearchQuerySpec.newBuilder().withValue(groupPath).build()).build());
            }
         }
      } else {
         searchFilters.add(SearchFilter.newBuilder()
            .withDimension("policy_path_from_tag")
            .withQuery(ContainsSearchQuerySpec.newBuilder().withValue("").build()).build());
      }

      // Rows arrive newest first with stale rows per realization id already removed; deletion
      // markers are never removed there, so they reach this loop.
      List<GroupByResult<ManagerNSGroupConfig>> results = getManagerNSGroupConfigBySearchFilters(searchFilters);
      // keyed by policy path; rows of the same realized group are merged
      Map <String, ManagerNSGroupConfig> outputMap = new HashMap<>();
      for(GroupByResult< ManagerNSGroupConfig > result : results) {
         String policyPath = result.getEvent().getPolicyIntentPath();
         // The policy intent path is the key of this map. A row is folded into the stored one only
         // when both the path and the realization id agree. A later row with a known path but
         // another realization id matches neither branch and is dropped. Because
         // the results come newest first, the newest realization per path wins.
         if(outputMap.containsKey(result.getEvent().getPolicyIntentPath()) && outputMap.get(policyPath).getRealizationId()
         .equals(result.getEvent().getRealizationId())) {
            // When either side is a deletion marker, merge copies the deletion state onto the
            // record that has descriptive fields and that record is stored; when neither is
            // deleted the stored row stays as is.
            if (result.getEvent().isDeleted() || outputMap.get(policyPath).isDeleted()) {
               outputMap.put(policyPath, merge(result.getEvent(), outputMap.get(policyPath)));
            }
            // Member union: stored [vm-1, vm-2] plus row [vm-2, vm-3] becomes the set vm-1, vm-2,
            // vm-3 written back into the stored list in place, so duplicates vanish and order is
            // not kept. A null stored list skips the union and the row's members are left out.
            List<String> vmsList = outputMap.get(policyPath).getEffectiveAndRelatedComputeMembers();
            Set<String> vmsSet = new HashSet<>();
            if(vmsList != null){
               vmsSet.addAll(vmsList);
               vmsSet.addAll(Optional.ofNullable(result.getEvent().getEffectiveAndRelatedComputeMembers()).orElseGet(Collections::emptyList));
               outputMap.get(policyPath).getEffectiveAndRelatedComputeMembers().clear();
               outputMap.get(policyPath).getEffectiveAndRelatedComputeMembers().addAll(vmsSet);
            }

            // Same union for membership types; the stored list is cleared and refilled in place,
            // so it has to be a mutable list.
            List<String> membershipList = outputMap.get(policyPath).getMembershipTypes();
            Set<String> membershipSet = new HashSet<>();
            if(membershipList != null){
               membershipSet.addAll(membershipList);
               membershipSet.addAll(Optional.ofNullable(result.getEvent().getMembershipTypes()).orElseGet(Collections::emptyList));
               outputMap.get(policyPath).getMembershipTypes().clear();
               outputMap.get(policyPath).getMembershipTypes().addAll(membershipSet);
            }

            // Same union for IP set contents, with the same null and in-place rules as the two
            // lists above.
            List<String> ipSetContentList = outputMap.get(policyPath).getIpSetContents();
            Set<String> ipSetContentSet = new HashSet<>();
            if(ipSetContentList != null) {
               ipSetContentSet.addAll(ipSetContentList);
               ipSetContentSet.addAll(Optional.ofNullable(result.getEvent().getIpSetContents()).orElseGet(Collections::emptyList));
               outputMap.get(policyPath).getIpSetContents().clear();
               outputMap.get(policyPath).getIpSetContents().addAll(ipSetContentSet);
            }
         }else if(!outputMap.containsKey(result.getEvent().getPolicyIntentPath())) {
            outputMap.put( result.getEvent().getPolicyIntentPath(), result.getEvent() );
         }
      }

      // Logs each merged group with its modification time, realization id, revision and deleted
      // flag before the map is returned.
      log.info("Current Manager NS Groups: ");
      outputMap.values().stream()
              .forEach(g -> log.info("Group : " + g.getPolicyIntentPath() + " LastModifiedTime : " + g.getLastModifiedTime() +
                      " ,realization id : " + g.getRealizationId() + " ,revision : " + g.getRevision() +
                      " ,deleted : " + g.isDeleted()));
      return outputMap;
   }

   /**
    * Runs one group-by over NS_GROUP rows of the manager realization table that match any of the
    * search filters, sorts the rows by their last row time, newest first, and removes stale rows
    * per realization id. Grouping on mp_uuid and the three multi-value member columns means one NS
    * group can come back as several rows sharing a timestamp, one per combination of values; the
    * caller unions them.
    */
   private List<GroupByResult<ManagerNSGroupConfig>> getManagerNSGroupConfigBySearchFilters(List<AbstractFilter> searchFilters) {

      List<GroupByResult<ManagerNSGroupConfig>> results = new ArrayList<>();
      Interval interval = QueryUtils.getDefaultCurrentInterval();
      // A granularity of ALL puts the whole interval in one bucket, so each group-by row sums up
      // every matching record for its dimension values.
      SimpleGranularity granularity = new SimpleGranularity(SimpleGranularityType.ALL.getName());
      String dataSourceName = "pace2druid_manager_realization_config";

      // Only NS_GROUP rows qualify; this selector is ANDed with the OR of the caller's searches,
      // so an empty search list still keeps the type restriction.
      AbstractFilter nsGroupFilter = SelectorFilter.newBuilder().withDimension("config_type")
            .withValue(ConfigType.NS_GROUP.name()).build();

      // Aggregations: timestamp is the last __time of the group; name, creator, policy path and
      // modification times come from the last row whose deleted column is false, so a group whose
      // last row is a deletion still shows them; deleted, scope, epoch and revision come from the
      // last row of any kind.
      GroupByQuery query = GroupByQuery.newBuilder()
            .withDataSource(TableDataSource.newBuilder().withName(dataSourceName).build())
            .withGranularity(granularity).withIntervals(Collections.singletonList(interval))
            .withDimensions(Arrays.asList(
                  DefaultDimensionSpec.newBuilder().withDimension("mp_uuid").build(),
                  DefaultDimensionSpec.newBuilder()
                        .withDimension("effective_and_related_compute_members")
                        .build(),
                  DefaultDimensionSpec.newBuilder()
                        .withDimension("membership_types").build(),
                  DefaultDimensionSpec.newBuilder()
                        .withDimension("ip_set_contents").build()))
            .withFilter(AndFilter.newBuilder().fields(Arrays.asList(nsGroupFilter, OrFilter.newBuilder().fields(searchFilters).build())).build())
            .withAggregations(
                  Arrays.asList(
                        LongLastAggregator.newBuilder()
                              .withFieldName("__time")
                              .withName("timestamp")
                              .build(),
                        FilteredAggregator.newBuilder()
                              .withAggregator(StringLastAggregator.newBuilder()
                                    .withFieldName(
                                          "policy_path_from_tag")
                                    .withName("policy_path_from_tag")
                                    .build())
                              .withFilter(SelectorFilter.newBuilder().withDimension("deleted")
                                    .withValue(FALSE).build())
                              .build(),
                        FilteredAggregator.newBuilder()
                              .withAggregator(StringLastAggregator.newBuilder()
                                    .withFieldName("display_name")
                                    .withName("display_name").build())
                              .withFilter(SelectorFilter.newBuilder().withDimension("deleted")
                                    .withValue(FALSE).build())
                              .build(),
                        FilteredAggregator.newBuilder()
                              .withAggregator(StringLastAggregator.newBuilder()
                                    .withFieldName("create_user")
                                    .withName("create_user").build())
                              .withFilter(SelectorFilter.newBuilder().withDimension("deleted")
                                    .withValue(FALSE).build())
                              .build(),
                        FilteredAggregator.newBuilder()
                              .withAggregator(LongLastAggregator.newBuilder()
                                    .withFieldName("create_time")
                                    .withName("create_time").build())
                              .withFilter(SelectorFilter.newBuilder().withDimension("deleted")
                                    .withValue(FALSE).build())
                              .build(),
                        FilteredAggregator.newBuilder()
                              .withAggregator(StringLastAggregator.newBuilder()
                                    .withFieldName("last_modified_user")
                                    .withName("last_modified_user").build())
                              .withFilter(SelectorFilter.newBuilder().withDimension("deleted")
                                    .withValue(FALSE).build())
                              .build(),
                        FilteredAggregator.newBuilder()
                              .withAggregator(LongLastAggregator.newBuilder()
                                    .withFieldName("last_modified_time")
                                    .withName("last_modified_time").build())
                              .withFilter(SelectorFilter.newBuilder().withDimension("deleted")
                                    .withValue(FALSE).build())
                              .build(),
                        FilteredAggregator.newBuilder()
                              .withAggregator(LongLastAggregator.newBuilder()
                                    .withFieldName("latest_last_modified_time")
                                    .withName("latest_last_modified_time").build())
                              .withFilter(SelectorFilter.newBuilder()
                                    .withDimension("deleted")
                                    .withValue(FALSE).build())
                              .build(),
                        StringLastAggregator.newBuilder().withFieldName("deleted")
                              .withName("deleted").build(),
                        StringLastAggregator.newBuilder().withFieldName("scope")
                              .withName("scope").build(),
                        LongLastAggregator.newBuilder().withFieldName("epoch")
                              .withName("epoch").build(),
                        LongLastAggregator.newBuilder().withFieldName("revision")
                              .withName("revision").build()))
            .build();

      // On any query failure the exception is logged and the empty list created above is
      // returned, so callers see no groups.
      try {
         results = timeSeriesDao.groupByQuery(query, ManagerNSGroupConfig.class);
      } catch (Exception e) {
         logger.error(PaceErrorCode.DRUID_QUERY_EXCEPTION.getId(), "Query execution exception: {}",
               ExceptionUtils.getStackTraceAsString(e));
      }

      // Sort by timestamp, newest first.
      results.sort((o1, o2) -> Long.compare(
            Long.parseLong(o2.getEvent().getTimestamp()),
            Long.parseLong(o1.getEvent().getTimestamp())));


      // Keeps, per realization id, only rows with its newest timestamp. The first non-deleted row
      // for an id records that timestamp; later rows with a lower one are removed and equal ones
      // kept. Deleted rows are skipped, so they are never removed and never set the newest
      // timestamp. Example: rows for one id at 300, 300, 200 keep both 300 rows and drop the 200
      // row. Timestamps go through Long.parseLong here and in the sort, so a null or non-numeric
      // value throws out of this method.
      Map<String, Long> latestTimestampMap = new HashMap<>();

      Iterator<GroupByResult<ManagerNSGroupConfig>> iter = results.iterator();
      while (iter.hasNext()) {
         GroupByResult<ManagerNSGroupConfig> curr = iter.next();
         if (curr.getEvent().isDeleted()) {
            continue;
         }

         if (latestTimestampMap.containsKey(curr.getEvent().getRealizationId())) {
            if (Long.parseLong(curr.getEvent().getTimestamp()) < latestTimestampMap.get(curr.getEvent().getRealizationId())) {
               iter.remove();
            } else if (Long.parseLong(curr.getEvent().getTimestamp()) == latestTimestampMap.get(curr.getEvent().getRealizationId())) {
               // same timestamp: another group-by row of the same NS group, keep it
            } else {
               // The sort above makes a larger later timestamp impossible; if it shows up the row
               // is kept and only an error is logged.
               logger.error(PaceErrorCode.VISUALIZATION_QUERY_EXEC_ERROR.getId(),
                     "Result is not sorted in descending order timestamps");
            }
         } else {
            latestTimestampMap.put(curr.getEvent().getRealizationId(),
                  Long.parseLong(curr.getEvent().getTimestamp()));
         }
      }

      return results;
   }

   /**
    * Fetches VM configs whose mp_uuid contains any of the given ids and returns them keyed by
    * realization id. Null ids are skipped, and a null or empty collection falls back to a single
    * search filter. Collectors.toMap throws IllegalStateException when two VMs share a realization
    * id, so the delegate's result must hold at most one VM per id.
    */
   @Override
   public Map<String, ManagerVirtualMachineConfig> getCurrentManagerVirtualMachineConfigById(Collection<String> vmIds) {
      logger.info("Get Current ManagerVirtualMachineConfigs with target compute IDs {}", vmIds);
      Interval interval = QueryUtils.getDefaultCurrentInterval();

      List<AbstractFilter> searchFilters = new ArrayList<>();
      if(vmIds != null && vmIds.size() != 0) {
         for (String vmId : vmIds) {
            if (vmId != null) {
               searchFilters.add(SearchFilter.newBuilder().withDimension("mp_uuid")
                     .withQuery(ContainsSearchQuerySpec.newBuilder().withValue(vmId).build()).build());
            }
         }
      } else {
         searchFilters.add(SearchFilter.newBuilder().withDimension("mp_uuid")
               .withQuery(ContainsSearchQuerySpec.newBuilder().withValue("").build()).build());
      }

      AbstractFilter filter = OrFilter.newBuilder().fields(searchFilters).build();
      // Seventeen column names handed to the delegate's select together with the interval and the
      // OR filter.
      Set<String> includeList = new HashSet<>();
      includeList.add("mp_uuid");
      includeList.add("deleted");
      includeList.add("ip_addresses");
      includeList.add("ip_discovery_ips");
      includeList.add("tags");
      includeList.add("epoch");
      includeList.add("revision");
      includeList.add("create_time");
      includeList.add("last_modified_time");
      includeList.add("latest_last_modified_time");
      includeList.add("display_name");
      includeList.add("bios_id");
      includeList.add("os_info");
      includeList.add("distribution");
      includeList.add("computer_name");
      includeList.add("transport_node_ids");
      includeList.add("transport_node_names");

      return managerVmConfigQueryService
            .select(interval,includeList, filter)
            .stream()
            .collect(Collectors.toMap(AbstractNsxConfigResource::getRealizationId, vm -> vm));
   }

   /**
    * Overwrites seventeen fields of the VM stored under vmRealizationId with the row's values, in
    * place. The entry must already exist, or the first line throws NullPointerException. The
    * deleted flag, IP addresses, tags and transport node fields are not copied and keep their
    * stored values.
    */
   private void updateDeletedManagerVmConfig(Map <String, ManagerVirtualMachineConfig> outputMap, String vmRealizationId, GroupByResult<ManagerVirtualMachineConfig> result) {
      outputMap.get(vmRealizationId).setBiosId(result.getEvent().getBiosId());
      outputMap.get(vmRealizationId).setComputerName(result.getEvent().getComputerName());
      outputMap.get(vmRealizationId).setDistribution(result.getEvent().getDistribution());
      outputMap.get(vmRealizationId).setOsInfo(result.getEvent().getOsInfo());
      outputMap.get(vmRealizationId).setDisplayName(result.getEvent().getDisplayName());
      outputMap.get(vmRealizationId).setCreateTime(result.getEvent().getCreateTime());
      outputMap.get(vmRealizationId).setCreateUser(result.getEvent().getCreateUser());
      outputMap.get(vmRealizationId).setEpoch(result.getEvent().getEpoch());
      outputMap.get(vmRealizationId).setLastModifiedTime(result.getEvent().getLastModifiedTime());
      outputMap.get(vmRealizationId).setLatestLastModifiedTime(result.getEvent().getLatestLastModifiedTime());
      outputMap.get(vmRealizationId).setLastModifiedUser(result.getEvent().getLastModifiedUser());
      outputMap.get(vmRealizationId).setPolicyIntentPath(result.getEvent().getPolicyIntentPath());
      outputMap.get(vmRealizationId).setRealizationId(result.getEvent().getRealizationId());
      outputMap.get(vmRealizationId).setRevision(result.getEvent().getRevision());
      outputMap.get(vmRealizationId).setResourceType(result.getEvent().getResourceType());
      outputMap.get(vmRealizationId).setId(result.getEvent().getId());
      outputMap.get(vmRealizationId).setTimestamp(result.getEvent().getTimestamp());
   }

   /**
    * Same as the filtered lookup with a null map: no field filters, default current interval.
    */
   @Override
   public Map<String, ManagerNSGroupConfig> getCurrentManagerNSGroupConfig() {
      return getCurrentManagerNSGroupConfigByFilter(null);
   }

   /**
    * Uses the default current interval; a null or empty map applies no field filters, leaving only
    * the NS_GROUP restriction.
    */
   @Override
   public Map<String, ManagerNSGroupConfig> getCurrentManagerNSGroupConfigByFilter(
         Map<String, Collection<String>> queryFieldMap) {
      return getManagerNSGroupConfigByFilter(QueryUtils.getDefaultCurrentInterval(), queryFieldMap);
   }

   /**
    * Groups the NS_GROUP rows by mp_uuid and member values over the given interval. Field filters
    * are applied only when queryFieldMap has entries, and the result is keyed by realization id.
    */
   @Override
   public Map<String, ManagerNSGroupConfig> getManagerNSGroupConfigByFilter(Interval interval,
         Map<String, Collection<String>> queryFieldMap) {

      SimpleGranularity granularity = new SimpleGranularity(SimpleGranularityType.ALL.getName());
      String dataSourceName = "pace2druid_manager_realization_config";

      // Groups only on mp_uuid and the member column; when queryFieldMap lists member values,
      // getDefaultOrListFilteredDimension narrows the member dimension to those values. The
      // aggregations match getManagerNSGroupConfigBySearchFilters except that scope is not read.
      GroupByQuery query = GroupByQuery.newBuilder()
            .withDataSource(TableDataSource.newBuilder().withName(dataSourceName).build())
            .withGranularity(granularity).withIntervals(Collections.singletonList(interval))
            .withDimensions(Arrays.asList(
                  DefaultDimensionSpec.newBuilder()
                        .withDimension("mp_uuid").build(),
                  getDefaultOrListFilteredDimension(
                        "effective_and_related_compute_members",
                        queryFieldMap)
            ))
            .withAggregations(
                  Arrays.asList(
                        LongLastAggregator.newBuilder().withFieldName("__time")
                              .withName("timestamp").build(),
                        FilteredAggregator.newBuilder()
                              .withAggregator(StringLastAggregator.newBuilder()
                                    .withFieldName(
                                          "policy_path_from_tag")
                                    .withName("policy_path_from_tag")
                                    .build())
                              .withFilter(SelectorFilter.newBuilder().withDimension("deleted")
                                    .withValue(FALSE).build())
                              .build(),
                        FilteredAggregator.newBuilder()
                              .withAggregator(StringLastAggregator.newBuilder()
                                    .withFieldName("display_name")
                                    .withName("display_name").build())
                              .withFilter(SelectorFilter.newBuilder().withDimension("deleted")
                                    .withValue(FALSE).build())
                              .build(),
                        FilteredAggregator.newBuilder()
                              .withAggregator(StringLastAggregator.newBuilder()
                                    .withFieldName("create_user")
                                    .withName("create_user").build())
                              .withFilter(SelectorFilter.newBuilder().withDimension("deleted")
                                    .withValue(FALSE).build())
                              .build(),
                        FilteredAggregator.newBuilder()
                              .withAggregator(LongLastAggregator.newBuilder()
                                    .withFieldName("create_time")
                                    .withName("create_time").build())
                              .withFilter(SelectorFilter.newBuilder().withDimension("deleted")
                                    .withValue(FALSE).build())
                              .build(),
                        FilteredAggregator.newBuilder()
                              .withAggregator(StringLastAggregator.newBuilder()
                                    .withFieldName("last_modified_user")
                                    .withName("last_modified_user").build())
                              .withFilter(SelectorFilter.newBuilder().withDimension("deleted")
                                    .withValue(FALSE).build())
                              .build(),
                        FilteredAggregator.newBuilder()
                              .withAggregator(LongLastAggregator.newBuilder()
                                    .withFieldName("last_modified_time")
                                    .withName("last_modified_time").build())
                              .withFilter(SelectorFilter.newBuilder().withDimension("deleted")
                                    .withValue(FALSE).build())
                              .build(),
                        FilteredAggregator.newBuilder()
                              .withAggregator(LongLastAggregator.newBuilder()
                                    .withFieldName("latest_last_modified_time")
                                    .withName("latest_last_modified_time").build())
                              .withFilter(SelectorFilter.newBuilder().withDimension("deleted")
                                    .withValue(FALSE).build())
                              .build(),
                        StringLastAggregator.newBuilder().withFieldName("deleted")
                              .withName("deleted").build(),
                        LongLastAggregator.newBuilder().withFieldName("epoch")
                              .withName("epoch").build(),
                        LongLastAggregator.newBuilder().withFieldName("revision")
                              .withName("revision").build()))
            .build();

      // Starts empty so that the NS_GROUP selector added below is the only condition when no field
      // filters apply.
      List<AbstractFilter> filters = new ArrayList<>();
      if (!CollectionUtils.isEmpty(queryFieldMap)) {
         // Only keys listed in QUERY_FIELDS_MP_NSGROUP with a non-empty collection become IN
         // filters; other keys are ignored.
         filters = Stream.of(QUERY_FIELDS_MP_NSGROUP)
               .filter(fieldName -> queryFieldMap.containsKey(fieldName)
                     && !CollectionUtils.isEmpty(queryFieldMap.get(fieldName)))
               .map(fieldName -> InFilter.newBuilder().dimension(fieldName)
                     .values(new ArrayList<>(queryFieldMap.get(fieldName))).build())
               .collect(Collectors.toList());
      }

      // The NS_GROUP restriction applies with or without field filters, combined with them by AND.
      AbstractFilter nsGroupFilter = SelectorFilter.newBuilder().withDimension("config_type")
            .withValue(ConfigType.NS_GROUP.name()).build();
      filters.add(nsGroupFilter);
      // The filter is set after the query is built because it depends on queryFieldMap; every
      // query run here carries at least the NS_GROUP condition.
      query.setFilter(AndFilter.newBuilder().fields(filters).build());

      // Stays empty if the query throws, so a logged failure leads to an empty map being returned.
      List<GroupByResult<ManagerNSGroupConfig>> queryResults = new ArrayList<>();
      try {
         queryResults = timeSeriesDao.groupByQuery(query, ManagerNSGroupConfig.class);
      } catch (Exception ex) {
         logger.error(PaceErrorCode.DRUID_QUERY_EXCEPTION.getId(), "Query execution exception: {}",
               ExceptionUtils.getStackTraceAsString(ex));
      }

      // Orders by latest_last_modified_time, newest first, instead of by row time as the
      // search-filter path does; a null value in any row makes compareTo throw.
      queryResults.sort((o1, o2) -> o2.getEvent().getLatestLastModifiedTime().compareTo(o1.getEvent().getLatestLastModifiedTime()));
      
      //Only keep the entry with latest timestamp for each realization id
      //After sorted, if there exist entry with same realization id, only keep the first one
      Map<String, Long> latestTimestampMap = new HashMap<>();
      Iterator<GroupByResult<ManagerNSGroupConfig>> iter = queryResults.iterator();
      while(iter.hasNext()){
         GroupByResult<ManagerNSGroupConfig> curr = iter.next();
         // Deleted rows are passed over, so they are never removed and never set the newest time
         // for their id.
         if(curr.getEvent().isDeleted()) {
            continue;
         }
         // Example: rows for one id with latest_last_modified_time 500, 500, 400 keep both 500
         // rows and drop the 400 row.
         if(latestTimestampMap.containsKey(curr.getEvent().getRealizationId())){
            // The boxed values unbox for the less-than test; the equality test below uses equals,
            // since == on two Long objects compares references and could miss equal values.
            if(curr.getEvent().getLatestLastModifiedTime() < latestTimestampMap.get(curr.getEvent().getRealizationId())) {
               iter.remove();
            }
            else if (curr.getEvent().getLatestLastModifiedTime().equals(latestTimestampMap.get(curr.getEvent().getRealizationId()))) {
               // same timestamp: another group-by row of the same NS group, keep it
            }
            else {
               logger.error(PaceErrorCode.VISUALIZATION_QUERY_EXEC_ERROR.getId(), "Result is not sorted in descending order timestamps");
            }
            
         }
         else {
            latestTimestampMap.put(curr.getEvent().getRealizationId(), curr.getEvent().getLatestLastModifiedTime());
         }
      }

      // Folds the surviving rows into one config per realization id: deletion markers are merged
      // onto the full record and member lists are unioned. Membership types and IP set contents
      // are not unioned here, unlike in the policy-path lookup.
      Map <String, ManagerNSGroupConfig> outputMap = new HashMap<>();
      for(GroupByResult< ManagerNSGroupConfig > result : queryResults) {
         if(outputMap.containsKey(result.getEvent().getRealizationId())) {
            String rzId = result.getEvent().getRealizationId();

            if (result.getEvent().isDeleted() || outputMap.get(rzId).isDeleted()) {
               outputMap.put(rzId, merge(result.getEvent(), outputMap.get(rzId)));
            }
            // Union through a set, written back into the stored list in place; a null stored list
            // skips it and the row's members are left out.
            List<String> vmsList = outputMap.get(rzId).getEffectiveAndRelatedComputeMembers();
            Set<String> vmsSet = new HashSet<>();
            if(vmsList != null){
               vmsSet.addAll(vmsList);
               vmsSet.addAll(Optional.ofNullable(result.getEvent().getEffectiveAndRelatedComputeMembers()).orElseGet(Collections::emptyList));
               outputMap.get(rzId).getEffectiveAndRelatedComputeMembers().clear();
               outputMap.get(rzId).getEffectiveAndRelatedComputeMembers().addAll(vmsSet);
            }
         } else {
            // The first row for an id is stored as is and becomes the target of later merges and
            // unions.
            outputMap.put( result.getEvent().getRealizationId(), result.getEvent() );
         }
      }

      return outputMap;
   }

   /**
    * Copies the deletion state of one config onto the other and returns the receiving object,
    * which is one of the arguments, changed in place. groupConfig2 counts as the marker when it is
    * deleted, otherwise groupConfig1 does; when both are deleted groupConfig2 is the marker.
    * Example: a record at revision 3, not deleted, plus a marker at revision 4, deleted, gives
    * that record with revision 4, deleted true and the marker's times, while its own name and
    * creator stay.
    */
   private ManagerNSGroupConfig merge(ManagerNSGroupConfig groupConfig1, ManagerNSGroupConfig groupConfig2) {
      ManagerNSGroupConfig deletedEvent = groupConfig1;
      ManagerNSGroupConfig fullRecord = groupConfig2;
      if (groupConfig2.isDeleted()) {
         deletedEvent = groupConfig2;
         fullRecord = groupConfig1;
      }

      fullRecord.setDeleted(deletedEvent.isDeleted());
      fullRecord.setEpoch(deletedEvent.getEpoch());
      fullRecord.setRevision(deletedEvent.getRevision());
      fullRecord.setTimestamp(deletedEvent.getTimestamp());
      fullRecord.setDeletionTime(deletedEvent.getDeletionTime());
      fullRecord.setLastModifiedTime(deletedEvent.getLastModifiedTime());
      fullRecord.setLatestLastModifiedTime(deletedEvent.getLatestLastModifiedTime());

      // Ensures the returned record never has a null member list and that the union below has a
      // list to fill.
      if (fullRecord.getEffectiveAndRelatedComputeMembers() == null) {
         fullRecord.setEffectiveAndRelatedComputeMembers(new ArrayList<>());
      }

      // A null or empty member list on the marker leaves the record's members as they are;
      // otherwise both lists are unioned through a set, dropping duplicates and order.
      if (deletedEvent.getEffectiveAndRelatedComputeMembers() != null &&
            !deletedEvent.getEffectiveAndRelatedComputeMembers().isEmpty()) {
         Set<String> allVms = new HashSet<>();
         allVms.addAll(fullRecord.getEffectiveAndRelatedComputeMembers());
         allVms.addAll(deletedEvent.getEffectiveAndRelatedComputeMembers());
         fullRecord.getEffectiveAndRelatedComputeMembers().clear();
         fullRecord.getEffectiveAndRelatedComputeMembers().addAll(allVms);
      }

      return fullRecord;
   }

   /**
    * Returns a plain dimension, or wraps it in a list-filtered spec when the map has a non-empty
    * value collection for dimensionName. Example: a map from effective_and_related_compute_members
    * to [vm-1] yields a spec that keeps only vm-1 among that column's values. A null map or a
    * missing key gives the plain spec; a key mapped to null throws on isEmpty.
    */
   private AbstractDimensionSpec getDefaultOrListFilteredDimension(String dimensionName,
         Map<String, Collection<String>> dimensionFilterMap) {
      AbstractDimensionSpec dimension = DefaultDimensionSpec.newBuilder()
            .withDimension(dimensionName).build();
      if (dimensionFilterMap != null && dimensionFilterMap.containsKey(dimensionName)
            && !dimensionFilterMap.get(dimensionName).isEmpty()) {
         dimension = ListFilteredDimensionSpec.newBuilder().withDelegate(dimension)
               .withValues(new ArrayList<>(dimensionFilterMap.get(dimensionName))).build();
      }

      return dimension;
   }

   /**
    * The only queryFieldMap keys that become IN filters in getManagerNSGroupConfigByFilter; other
    * keys are ignored there.
    */
   private static final String[] QUERY_FIELDS_MP_NSGROUP = { "mp_uuid", "policy_path_from_tag", "display_name",
         "effective_and_related_compute_members", "tags" };

}
