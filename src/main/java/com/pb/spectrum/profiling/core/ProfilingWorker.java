/*
 * Reads records from the input port until it returns null or the worker is stopped, turns each
 * record into a store document, queues that document for bulk indexing and writes the record
 * unchanged to the output port. Each call returns how many records it handled.
 */
package com.pb.spectrum.profiling.core;

import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

public class ProfilingWorker implements Callable<Long> {

    private ProfilingRuntimeSettings profilingRuntimeSettings;
    private ProfilingStoreSchema profilingStoreSchema;
    private InputPort inputPort;
    private OutputPort outputPort;
    private ProfilingStoreClient profilingStoreClient;
    /**
     * Volatile so that a stop requested from another thread is seen by the read loop; the record
     * in hand is still finished.
     */
    private volatile boolean stopped;

    public ProfilingWorker(ProfilingRuntimeSettings profilingRuntimeSettings, ProfilingStoreSchema profilingStoreSchema,
                           InputPort inputPort, OutputPort outputPort, ProfilingStoreClient profilingStoreClient) {
        this.profilingRuntimeSettings = profilingRuntimeSettings;
        this.profilingStoreSchema = profilingStoreSchema;
        this.inputPort = inputPort;
        this.outputPort = outputPort;
        this.profilingStoreClient = profilingStoreClient;
    }

    @Override
    public Long call() {
        Map<String, Pattern> rulePatterns = new HashMap<>();
        // Patterns are compiled once per call rather than per record; an invalid pattern throws
        // PatternSyntaxException before any record is read.
        profilingRuntimeSettings.getRulesMetadataMap().forEach((ruleName, rule) -> rulePatterns.put(ruleName, Pattern.compile(rule.getPattern())));
        long indexedCount = 0;
        Map<String, Object> record;
        while (!stopped && (record = inputPort.read()) != null) {
            Map<String, Object> document = new HashMap<>();
            for (Field field : profilingStoreSchema.getProfilingStoreFieldList()) {
                String name = field.getName();
                Pattern pattern = rulePatterns.get(name);
                // A plain field is looked up under its own name; a rule field takes the value of
                // the input field named by the rule's "field" option, e.g. record.get("email") for
                // a rule whose field option is "email".
                Object value = record.get(pattern == null ? name : profilingRuntimeSettings.getRuleOptions().get(name).get("field"));
                // Plain values are copied as they are, nulls included. A rule value is kept only
                // if the whole value matches, not just part of it, so a missing or non-matching
                // value leaves the field out and it counts as missing in the statistics.
                if (pattern == null || value != null && pattern.matcher(value.toString()).matches()) {
                    document.put(name, value);
                }
            }
            profilingStoreClient.indexDocument(document);
            outputPort.write(record);
            // Counts queued documents, not documents Elasticsearch confirmed.
            indexedCount++;
        }
        return indexedCount;
    }

    public void stopProfiling() {
        stopped = true;
    }
}
