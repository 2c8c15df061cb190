/*
 * Runs one profile pass over a table with parallel workers. initialize must come first: it builds
 * the store schema, creates the index through a main store client, and gives each worker its own
 * client. profile then runs every worker, records the summed record count on the index, flushes
 * and closes each worker client, and updates replicas. getProfilingResults builds statistics
 * through the main client, and stop ends workers and releases the pool and clients.
 */
package com.pb.spectrum.profiling.stage;

import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingDataStoreClientFactory;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.ProfilingRuntimeSettings;
import com.pb.spectrum.profiling.core.ProfilingStoreSchema;
import com.pb.spectrum.profiling.core.ProfilingStoreSchemaGenerator;
import com.pb.spectrum.profiling.core.ProfilingStoreSchemaGeneratorImpl;
import com.pb.spectrum.profiling.core.ProfilingWorker;
import com.pb.spectrum.profiling.core.StatisticsGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Initialize all profiling related instances, start/stop  profiling, generate stats/results by invoking appropriate components
 */
class Profiler {

    private ProfilingStoreSchemaGenerator profilingStoreSchemaGenerator = new ProfilingStoreSchemaGeneratorImpl();
    private ExecutorService executorService;
    private List<ProfilingWorker> profilingWorkers;
    /**
     * One client per worker, where slot i belongs to worker i, kept so that profile and stop can
     * flush and close them after the workers finish.
     */
    private ProfilingStoreClient[] profilingStoreClientsForWorkers;
    /**
     * Main client, used for index creation, the document count, the replica update and statistics,
     * and never handed to a worker.
     */
    private ProfilingStoreClient profilingStoreClient;
    private ProfilingRuntimeSettings profilingRuntimeSettings;
    private ProfilingStoreSchema profilingStoreSchema;

    void initialize(ProfilingRuntimeSettings profilingRuntimeSettings, InputPort inputPort,
                    OutputPort outputPort, ProfilingDataStoreClientFactory profilingDataStoreClientFactory) throws ProfilingException {

        ProfilingStoreSchema profilingStoreSchema = profilingStoreSchemaGenerator.generateSchema(profilingRuntimeSettings);
        this.profilingRuntimeSettings = profilingRuntimeSettings;
        this.profilingStoreSchema = profilingStoreSchema;


        // Every client below is built from this one configuration, so all of them share the run
        // ID, batch size and concurrent commit count.
        IndexConfiguration indexConfiguration = ProfilingUtil.getDefaultIndexConfiguration(profilingRuntimeSettings.getProfileTableRunID());
        indexConfiguration.setBatchSize(profilingRuntimeSettings.getBatchSize());
        indexConfiguration.setConcurrentBatchCommit(profilingRuntimeSettings.getConcurrentBulkProcessors());

        profilingStoreClient = profilingDataStoreClientFactory.createESClient(indexConfiguration);

        profilingWorkers = new ArrayList<>(profilingRuntimeSettings.getConcurrentProfileRunPerTable());
        profilingStoreClientsForWorkers = new ProfilingStoreClient[profilingRuntimeSettings.getConcurrentProfileRunPerTable()];

        for (int i = 0; i < profilingRuntimeSettings.getConcurrentProfileRunPerTable(); i++) {
            profilingStoreClientsForWorkers[i] = profilingDataStoreClientFactory.createESClient(indexConfiguration);

            profilingWorkers.add(new ProfilingWorker(profilingRuntimeSettings, profilingStoreSchema, inputPort, outputPort, profilingStoreClientsForWorkers[i]));
        }
        // The index is created before any worker runs, because workers are only submitted in
        // profile.
        profilingStoreClient.createIndex(profilingStoreSchema.getProfilingStoreFieldList());
        // One thread per worker, so invokeAll in profile runs all of them at once.
        executorService = Executors.newFixedThreadPool(profilingRuntimeSettings.getConcurrentProfileRunPerTable());
    }

    void profile() throws ProfilingException, ExecutionException, InterruptedException {

        long totalRecordsCount = 0;
        // invokeAll blocks until every worker has finished; future.get rethrows a worker's failure
        // as ExecutionException, which ends the sum and skips the flush below. Workers returning
        // 1200 and 800 give a total of 2000.
        List<Future<Long>> futureList = executorService.invokeAll(profilingWorkers);
        for (Future<Long> future : futureList) {
            totalRecordsCount += future.get();
        }
        profilingStoreClient.updateIndexedDocCount(totalRecordsCount);

        // flush, close and refresh the index through each worker's client.
        for(ProfilingStoreClient profilingStoreClientForWorker : profilingStoreClientsForWorkers) {
            // Flush comes before close so that batches still buffered in a worker client are sent
            // to the index.
            profilingStoreClientForWorker.flush();
            profilingStoreClientForWorker.close();
            profilingStoreClientForWorker.refreshIndex();
        }

        // Replicas are updated only after every worker client has been flushed, closed and
        // refreshed.
        profilingStoreClient.updateReplicas();
    }

    /**
     * Safe to call after a partial or failed initialize, and after profile has completed; every
     * field is checked for null.
     */
    void stop() {

        // initialize may have failed before the workers were created
        if (profilingWorkers != null) {
            // Workers are told to stop before the pool is shut down; shutdown itself does not
            // interrupt running tasks.
            for (ProfilingWorker profilingWorker : profilingWorkers) {
                profilingWorker.stopProfiling();
            }
        }
        if (executorService != null) {
            executorService.shutdown();
        }
        try {
            if (profilingStoreClientsForWorkers != null) {
                for (ProfilingStoreClient profilingStoreClientForWorker : profilingStoreClientsForWorkers) {
                    if (profilingStoreClientForWorker != null) {
                        profilingStoreClientForWorker.close();
                    }
                }
            }
            if (profilingStoreClient != null) {
                profilingStoreClient.close();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; clients after the one whose close was
            // interrupted are not closed.
            Thread.currentThread().interrupt();
        }
    }

    public List<Statistics> getProfilingResults() throws ProfilingException {

        // Reads through the main client, so initialize must have run, and the results cover all
        // records only after profile has finished.
        StatisticsGenerator statisticsGenerator = new StatisticsGenerator(profilingStoreClient, profilingStoreSchema, profilingRuntimeSettings);
        return statisticsGenerator.createStats();
    }

}
