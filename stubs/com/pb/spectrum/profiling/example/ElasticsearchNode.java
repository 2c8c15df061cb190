// Stand-in for the Elasticsearch server: a node of the served server jar in this process, HTTP on
// localhost.
package com.pb.spectrum.profiling.example;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

public class ElasticsearchNode extends Node {

    public ElasticsearchNode(int httpPort) throws IOException {
        super(InternalSettingsPreparer.prepareEnvironment(Settings.builder()
                .put("path.home", Files.createTempDirectory("profiling-es").toString())
                .put("discovery.type", "single-node")
                .put("http.port", httpPort)
                .put("cluster.name", "profiling")
                .build(), Collections.emptyMap(), null, () -> "profiling-node"), Collections.singletonList(Netty4Plugin.class), true);
    }
}
