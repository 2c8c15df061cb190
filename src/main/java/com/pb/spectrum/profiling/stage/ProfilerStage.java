/*
 * Runs a profile pass as a dataflow stage: it reads the run ID and the JSON strings for rules,
 * fields and rule options from the stage options, and turns them into ProfilingRuntimeSettings
 * together with the operator-tuned values. It then drives a Profiler through initialize, profile
 * and results, and stores the statistics under the run ID through the StatisticsManager.
 * Collaborators arrive through setters and are used without null checks. A failure in any step is
 * logged and rethrown as StageException, and the Profiler is stopped in every case.
 */
package com.pb.spectrum.profiling.stage;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingDataStoreClientFactory;
import com.pb.spectrum.profiling.common.deployable.DeployedRulesMetadata;
import com.pb.spectrum.profiling.common.deployable.RulesDeploymentManagerImpl;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.ProfilingRuntimeSettings;
import com.pb.spectrum.profiling.stats.StatisticsManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is entry point for profiling. stage will be configured in job when user want to run profiling on a data source.
 * It profiles the incoming records, indexes them and then generates and stores statistics for the profile run.
 */

@DataflowStage(name = "Profiler", isService = false, isPalette = false, isPassthrough = false)
public class ProfilerStage implements Stage {

    private ProfilingDataStoreClientFactory profilingDataStoreClientFactory;
    private RulesDeploymentManagerImpl rulesDeploymentManager;
    private StatisticsManager statisticsManager;
    /**
     * Read afresh on every execute, so values changed over JMX take effect from the next run.
     */
    private ProfileRunConcurrentSettings profileRunConcurrentSettings;

    public void setProfileRunConcurrentSettings(ProfileRunConcurrentSettings profileRunConcurrentSettings) {
        this.profileRunConcurrentSettings = profileRunConcurrentSettings;
    }

    public void setStatisticsManager(StatisticsManager statisticsManager) {
        this.statisticsManager = statisticsManager;
    }

    public void setRulesDeploymentManager(RulesDeploymentManagerImpl rulesDeploymentManager) {
        this.rulesDeploymentManager = rulesDeploymentManager;
    }

    public void setProfilingDataStoreClientFactory(ProfilingDataStoreClientFactory profilingDataStoreClientFactory) {
        this.profilingDataStoreClientFactory = profilingDataStoreClientFactory;
    }

    private Log log = LogFactory.getLog(this.getClass());

    @Override
    public void execute(StageContext stageContext) throws StageException {

        Map dataFlowOptions = stageContext.getOptions();

        InputPort inputPort = stageContext.getInputPort(0);
        // Input is taken by index and output by port name; both are shared by every worker.
        OutputPort outputPort = stageContext.getOutputPort("output_port");
        // A non-String value throws ClassCastException here, before the try block, so it is
        // neither logged nor wrapped below.
        String profileTableRunID = (String) dataFlowOptions.get("profile_table_run_id");
        log.debug("Profiler Run ID:" + profileTableRunID);

        // Created outside the try so that the finally block can stop it even when initialize fails
        // partway.
        Profiler profiler = new Profiler();

        try {

            profiler.initialize(createProfileRuntimeSettings(profileTableRunID, dataFlowOptions), inputPort, outputPort, profilingDataStoreClientFactory);
            Monitor indexMonitor = MonitorFactory.createMonitor("profilingStage-profileAndIndexDocument");
            indexMonitor.start();
            profiler.profile();
            indexMonitor.stop();

            Monitor statsMonitor = MonitorFactory.createMonitor("profilingStage-StatsCreation");
            statsMonitor.start();
            List<Statistics> statisticsList = profiler.getProfilingResults();
            statsMonitor.stop();

            Monitor statsStoreMonitor = MonitorFactory.createMonitor("profilingStage-StatsStorage");
            statsStoreMonitor.start();
            // Reached only when profile and getProfilingResults have both succeeded.
            statisticsManager.storeStats(profileTableRunID, statisticsList);
            statsStoreMonitor.stop();

            log.debug("Statistics created for run id:" + profileTableRunID);

        } catch (ProfilingException | IOException | InterruptedException | ExecutionException e) {

            // Unwraps one level, so an ExecutionException from a worker yields the worker's own
            // error in the log and the StageException; the logged message is still that of the
            // outer exception.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            log.error(String.format("Error occurred in profiling stage for profile run id : %s. Reason:%s",
                    profileTableRunID, e.getMessage()), cause);
            throw new StageException(cause);
        } finally {
            // Runs after success and failure alike, so pool threads and store clients are released
            // after every run.
            profiler.stop();
        }
    }

    /**
     * The field schema and rule option parsers return null when their option is missing, and those
     * nulls are passed into the settings unchanged.
     */
    private ProfilingRuntimeSettings createProfileRuntimeSettings(String profileTableRunID, Map dataFlowOptions) throws IOException, ProfilingException {

        /* Rule names and their options come from the data flow options; deployment info for each rule
         * is read from the rules deployment manager.
         */
        ProfilingRuntimeSettings profilingRuntimeSettings = new ProfilingRuntimeSettings();
        Map<String, Map<String, Object>> rulesNameToOptionsMap = getRulesInfo(dataFlowOptions.get("profile_rules"));
        Map<String, DeployedRulesMetadata> deployedRulesInfoMap = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> ruleNameToOption : rulesNameToOptionsMap.entrySet()) {
            // A rule the manager returns null for is left out of the metadata map but stays in the
            // rule option map. With rules a and b where only a is deployed, the metadata map holds
            // only a.
            DeployedRulesMetadata deployedRuleInfo = rulesDeploymentManager.getDeployedRuleInfo(ruleNameToOption.getKey());
            if (deployedRuleInfo != null) {
                deployedRulesInfoMap.put(ruleNameToOption.getKey(), deployedRuleInfo);
            }
        }
        Map<String, String> fieldsSchema = getDataMapSchema(dataFlowOptions.get("internal_fields"));
        Map<String, Map<String, Object>> ruleOptions = getRuleOptions(dataFlowOptions.get("rule_options"));
        profilingRuntimeSettings.setDataMapSchema(fieldsSchema);
        profilingRuntimeSettings.setProfileTableRunID(profileTableRunID);
        profilingRuntimeSettings.setRuleOptions(ruleOptions);
        profilingRuntimeSettings.setRulesMetadataMap(deployedRulesInfoMap);
        profilingRuntimeSettings.setRuleOptions(rulesNameToOptionsMap);
        // Batch size and concurrent commits go into every index configuration; per-table
        // concurrency sets the worker, client and thread counts in Profiler.
        profilingRuntimeSettings.setBatchSize(profileRunConcurrentSettings.getBatchSize());
        profilingRuntimeSettings.setConcurrentProfileRunPerTable(profileRunConcurrentSettings.getConcurrencyPerTable());
        profilingRuntimeSettings.setConcurrentBulkProcessors(profileRunConcurrentSettings.getConcurrentBatchCommits());
        return profilingRuntimeSettings;
    }


    /**
     * Parses the rules option as JSON mapping each rule name to its option map. Returns an empty
     * map when the option is absent; a non-string value fails the cast.
     */
    private Map<String, Map<String, Object>> getRulesInfo(Object rules) throws IOException {

        if (rules != null) {
            String ruleNamesAsJSON = (String)rules;
            TypeReference<Map<String, Map<String, Object>>> type = new TypeReference<Map<String, Map<String, Object>>>() {
            };
            // A new ObjectMapper is made per call; malformed JSON throws an IOException, which
            // execute turns into a StageException.
            return new ObjectMapper().readValue(ruleNamesAsJSON, type);
        }
        return new HashMap<>();
    }

    /**
     * Parses the internal fields option as a JSON list of Field objects and maps each field name
     * to its type string, or returns null when the option is absent. A name that appears twice
     * keeps the later type, so fields id:string then id:integer give id mapped to integer.
     */
    private Map<String, String> getDataMapSchema(Object inputSchema) throws IOException {
        if (inputSchema != null) {
            String fields = (String)inputSchema;
            TypeReference<List<Field>> type = new TypeReference<List<Field>>() {
            };
            List<Field> fieldsList = new ObjectMapper().readValue(fields, type);

            Map<String, String> fieldsSchema = new HashMap<>();
            for(Field field : fieldsList) {
                fieldsSchema.put(field.getName(), field.getType());
            }
            return fieldsSchema;
        }
        return null;
    }

    /**
     * Parses the rule options as JSON into a map from rule name to option map, like getRulesInfo,
     * but returns null instead of an empty map when the option is absent.
     */
    private Map<String, Map<String, Object>> getRuleOptions(Object ruleOptions) throws IOException {
        if (ruleOptions != null) {
            String ruleOptionsAsJSON = (String)ruleOptions;
            TypeReference<Map<String, Map<String, Object>>> type = new TypeReference<Map<String, Map<String, Object>>>() {
            };
            return new ObjectMapper().readValue(ruleOptionsAsJSON, type);
        }
        return null;
    }
}
