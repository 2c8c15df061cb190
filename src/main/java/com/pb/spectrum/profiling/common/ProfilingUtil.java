/*
 * Builds a run's default index settings: the lowercased run ID as the index name, with one
 * replica.
 */
package com.pb.spectrum.profiling.common;

import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;

public class ProfilingUtil {

    public static final int DEFAULT_NUMBER_OF_REPLICAS = 1;

    public static IndexConfiguration getDefaultIndexConfiguration(String profileTableRunID) {
        // Elasticsearch rejects index names with capitals, so run ID "Run-1" gives index "run-1".
        return new IndexConfiguration(profileTableRunID.toLowerCase(), DEFAULT_NUMBER_OF_REPLICAS);
    }
}
