/*
 * Index administration and search go as raw JSON requests through the low-level REST client, while
 * documents go through a bulk processor that is built on first use and that reports back to this
 * class as its listener. Documents become searchable only once the bulk processor has been flushed
 * or closed and the index refreshed, so aggregate belongs after close and refreshIndex.
 */
package com.pb.spectrum.profiling.common.datastore;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestHighLevelClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static java.util.Collections.singletonMap;
import static org.elasticsearch.client.RequestOptions.DEFAULT;

/**
 * A client of one profiling index, over the Elasticsearch high-level client.
 */
public class ProfilingStoreClient implements BulkProcessor.Listener {

    /**
     * Serializes request bodies and parses responses; an ObjectMapper can be shared between
     * threads once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private Log log = LogFactory.getLog(this.getClass());
    private RestHighLevelClient client;
    private IndexConfiguration indexConfiguration;
    /**
     * Stays null until indexDocument is first called; until then flush and close do nothing.
     */
    private BulkProcessor bulkProcessor;

    public ProfilingStoreClient(RestHighLevelClient client, IndexConfiguration indexConfiguration) {
        this.client = client;
        this.indexConfiguration = indexConfiguration;
    }

    /**
     * Sends one request against this client's index: the path is appended to "/<index>", e.g.
     * "/_refresh" on index "run-1" gives "/run-1/_refresh", and an empty path addresses the index
     * itself. A non-null body is sent as JSON, and the response body is parsed into a tree. I/O
     * errors, including the ResponseException the low-level client throws for error statuses, come
     * back as ProfilingException.
     */
    private JsonNode send(String method, String path, Object body) throws ProfilingException {
        Request request = new Request(method, "/" + indexConfiguration.getIndexName() + path);
        try {
            if (body != null) {
                request.setJsonEntity(MAPPER.writeValueAsString(body));
            }
            return MAPPER.readTree(client.getLowLevelClient().performRequest(request).getEntity().getContent());
        } catch (IOException e) {
            throw new ProfilingException(e);
        }
    }

    /**
     * Each field's type becomes its Elasticsearch mapping type, e.g. field age of type integer
     * gives {"mappings":{"properties":{"age":{"type":"integer"}}}}; with duplicate names the last
     * one wins. Elasticsearch rejects this PUT if the index already exists.
     */
    public void createIndex(List<Field> fields) throws ProfilingException {
        Map<String, Object> properties = new HashMap<>();
        for (Field field : fields) {
            properties.put(field.getName(), singletonMap("type", field.getType()));
        }
        send("PUT", "", singletonMap("mappings", singletonMap("properties", properties)));
    }

    /**
     * Synchronized so that threads sharing this client build only one bulk processor. Batch size
     * and concurrency are read from the configuration only at that moment, and later changes are
     * ignored. A bulk request goes out each time batchSize documents have been queued.
     */
    public synchronized void indexDocument(Map<String, Object> document) {
        if (bulkProcessor == null) {
            bulkProcessor = BulkProcessor.builder((request, listener) -> client.bulkAsync(request, DEFAULT, listener), this)
                    .setBulkActions(indexConfiguration.getBatchSize())
                    .setConcurrentRequests(indexConfiguration.getConcurrentBatchCommit())
                    .build();
        }
        // No document ID is given, so Elasticsearch assigns one and a document added twice is
        // stored twice.
        bulkProcessor.add(new IndexRequest(indexConfiguration.getIndexName()).source(document));
    }

    public void flush() {
        if (bulkProcessor != null) {
            bulkProcessor.flush();
        }
    }

    /**
     * Long.MAX_VALUE nanoseconds is about 292 years, so in effect this waits until every queued
     * and in-flight bulk request has finished before the processor closes.
     */
    public void close() throws InterruptedException {
        if (bulkProcessor != null) {
            bulkProcessor.awaitClose(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        }
    }

    /**
     * Makes documents indexed so far visible to searches, which aggregate depends on.
     */
    public void refreshIndex() throws ProfilingException {
        send("POST", "/_refresh", null);
    }

    /**
     * Stores the count in the mapping's _meta object, e.g. {"_meta":{"indexed_doc_count":4}}.
     */
    public void updateIndexedDocCount(long indexedDocCount) throws ProfilingException {
        send("PUT", "/_mapping", singletonMap("_meta", singletonMap("indexed_doc_count", indexedDocCount)));
    }

    public void updateReplicas() throws ProfilingException {
        // Changes the replica count of the live index, e.g. to 1 with the default configuration.
        send("PUT", "/_settings", singletonMap("index.number_of_replicas", indexConfiguration.getNumberOfReplicas()));
    }

    /**
     * size 0 returns no hits, only aggregation results, and track_total_hits makes
     * hits.total.value an exact document count rather than a capped one.
     */
    public JsonNode aggregate(Map<String, Object> aggregations) throws ProfilingException {
        Map<String, Object> search = new HashMap<>();
        search.put("size", 0);
        search.put("track_total_hits", true);
        search.put("aggs", aggregations);
        return send("POST", "/_search", search);
    }

    @Override
    public void beforeBulk(long executionId, BulkRequest request) {
    }

    /**
     * A bulk response can still carry rejected documents; only those are logged.
     */
    @Override
    public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
        if (response.hasFailures()) {
            log.error(response.buildFailureMessage());
        }
    }

    @Override
    public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
        // The whole bulk request failed, e.g. on a dropped connection; callers of indexDocument
        // are not told, it is only logged.
        log.error("Batch failed", failure);
    }
}
