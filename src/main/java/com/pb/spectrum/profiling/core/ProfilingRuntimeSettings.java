/*
 * Mutable settings for one profiling run, filled through setters and then read by the schema
 * generator and the workers.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.profiling.common.deployable.DeployedRulesMetadata;

import java.util.Map;

public class ProfilingRuntimeSettings {

    /**
     * Also names the statistics file "<id>.json", and lowercased it names the index.
     */
    private String profileTableRunID;
    /**
     * Input field name to declared type; integer, long, float and double stay numeric in the
     * store, and any other type becomes keyword.
     */
    private Map<String, String> dataMapSchema;
    /**
     * Options keyed by rule name; ProfilingWorker reads each rule's "field" entry to choose the
     * input field its pattern is tested on, so every rule in rulesMetadataMap needs an entry here.
     */
    private Map<String, Map<String, Object>> ruleOptions;
    /**
     * Rule name to deployed rule; each name also becomes a keyword field of the store schema,
     * holding matching values only.
     */
    private Map<String, DeployedRulesMetadata> rulesMetadataMap;
    private int batchSize;
    private int concurrentProfileRunPerTable;
    private int concurrentBulkProcessors;

    public String getProfileTableRunID() {
        return profileTableRunID;
    }

    public void setProfileTableRunID(String profileTableRunID) {
        this.profileTableRunID = profileTableRunID;
    }

    public Map<String, String> getDataMapSchema() {
        return dataMapSchema;
    }

    public void setDataMapSchema(Map<String, String> dataMapSchema) {
        this.dataMapSchema = dataMapSchema;
    }

    public Map<String, Map<String, Object>> getRuleOptions() {
        return ruleOptions;
    }

    public void setRuleOptions(Map<String, Map<String, Object>> ruleOptions) {
        this.ruleOptions = ruleOptions;
    }

    public Map<String, DeployedRulesMetadata> getRulesMetadataMap() {
        return rulesMetadataMap;
    }

    public void setRulesMetadataMap(Map<String, DeployedRulesMetadata> rulesMetadataMap) {
        this.rulesMetadataMap = rulesMetadataMap;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getConcurrentProfileRunPerTable() {
        return concurrentProfileRunPerTable;
    }

    public void setConcurrentProfileRunPerTable(int concurrentProfileRunPerTable) {
        this.concurrentProfileRunPerTable = concurrentProfileRunPerTable;
    }

    public int getConcurrentBulkProcessors() {
        return concurrentBulkProcessors;
    }

    public void setConcurrentBulkProcessors(int concurrentBulkProcessors) {
        this.concurrentBulkProcessors = concurrentBulkProcessors;
    }
}
