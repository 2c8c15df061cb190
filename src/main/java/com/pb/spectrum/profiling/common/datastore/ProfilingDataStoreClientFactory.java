/*
 * Creates per-index store clients that all share one Elasticsearch high-level client, built on the
 * first createESClient call from the host and port set beforehand. Host and port changes after
 * that call have no effect. close shuts the shared client, which every store client handed out
 * uses.
 */
package com.pb.spectrum.profiling.common.datastore;

import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;
import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

import java.io.Closeable;
import java.io.IOException;

public class ProfilingDataStoreClientFactory implements Closeable {

    private String host;
    private int port;
    private RestHighLevelClient client;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public synchronized ProfilingStoreClient createESClient(IndexConfiguration indexConfiguration) {
        if (client == null) {
            client = new RestHighLevelClient(RestClient.builder(new HttpHost(host, port)));
        }
        return new ProfilingStoreClient(client, indexConfiguration);
    }

    @Override
    public synchronized void close() throws IOException {
        // Does nothing when no client was ever created.
        if (client != null) {
            client.close();
        }
    }
}
