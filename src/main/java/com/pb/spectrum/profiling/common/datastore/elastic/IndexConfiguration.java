/*
 * Settings for one Elasticsearch profiling index: the name and replica count are fixed at
 * construction, while the bulk batch size and the number of concurrent bulk requests are set
 * afterwards.
 */
package com.pb.spectrum.profiling.common.datastore.elastic;

public class IndexConfiguration {

    private String indexName;
    private int numberOfReplicas;
    /**
     * This field and concurrentBatchCommit stay 0 unless set, and ProfilingStoreClient reads them
     * only when it builds its bulk processor, so set both before the first document is indexed.
     */
    private int batchSize;
    private int concurrentBatchCommit;

    public IndexConfiguration(String indexName, int numberOfReplicas) {
        this.indexName = indexName;
        this.numberOfReplicas = numberOfReplicas;
    }

    public String getIndexName() {
        return indexName;
    }

    public int getNumberOfReplicas() {
        return numberOfReplicas;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getConcurrentBatchCommit() {
        return concurrentBatchCommit;
    }

    public void setConcurrentBatchCommit(int concurrentBatchCommit) {
        this.concurrentBatchCommit = concurrentBatchCommit;
    }
}
