/*
 * Holds four integer tuning values for a profile run, each with a default, and exposes them as JMX
 * attributes so operators can change them on a running server. ProfilerStage reads batch size,
 * per-table concurrency and concurrent batch commits each time it builds a run's settings, so a
 * change applies to runs started after it.
 */
package com.pb.spectrum.profiling.stage;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * POJO which will be used to configure ESBulkProcessor. This class will be registered as JMX bean.This will help
 * users(operators) of spectrum to change the values for bulk processor config at server level.
 */

@ManagedResource(
        objectName = "com.pb.spectrum.profiling:manager=ProfileRunConcurrentSettings",
        description = "Concurrent Settings for profile run "
)
public class ProfileRunConcurrentSettings {
    /**
     * Number of ProfilingWorker tasks, worker store clients and pool threads that Profiler creates
     * for one table; the setter stores any value without checking it.
     */
    private int concurrencyPerTable = 1;
    private int batchSize = 5000;
    private int batchCloseWaitTimeInMinutes = 4;
    /**
     * Passed on as the concurrent batch commit count of the index configuration that every store
     * client of a run is built from.
     */
    private int concurrentBatchCommits = 2;

    @ManagedAttribute
    public int getConcurrentBatchCommits() {
        return concurrentBatchCommits;
    }

    @ManagedAttribute
    public void setConcurrentBatchCommits(int concurrentBatchCommits) {
        this.concurrentBatchCommits = concurrentBatchCommits;
    }


    @ManagedAttribute
    public int getConcurrencyPerTable() {
        return concurrencyPerTable;
    }

    @ManagedAttribute
    public void setConcurrencyPerTable(int concurrencyPerTable) {
        this.concurrencyPerTable = concurrencyPerTable;
    }

    @ManagedAttribute
    public int getBatchSize() {
        return batchSize;
    }

    @ManagedAttribute
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    @ManagedAttribute
    public int getBatchCloseWaitTimeInMinutes() {
        return batchCloseWaitTimeInMinutes;
    }

    @ManagedAttribute
    public void setBatchCloseWaitTimeInMinutes(int batchCloseWaitTimeInMinutes) {
        this.batchCloseWaitTimeInMinutes = batchCloseWaitTimeInMinutes;
    }
}
