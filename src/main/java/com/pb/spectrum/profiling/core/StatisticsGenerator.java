/*
 * Computes per-field statistics with a single search: it names one aggregation per statistic and
 * field, sends them all through the store client and reads each result back under the same name.
 * The index must be refreshed first, or documents not yet searchable are left out. Missing values
 * are derived as total hits minus the field's value count.
 */
package com.pb.spectrum.profiling.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.stats.Statistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.util.Collections.singletonMap;

public class StatisticsGenerator {

    private ProfilingStoreClient profilingStoreClient;
    private ProfilingStoreSchema profilingStoreSchema;

    public StatisticsGenerator(ProfilingStoreClient profilingStoreClient, ProfilingStoreSchema profilingStoreSchema,
                               ProfilingRuntimeSettings profilingRuntimeSettings) {
        this.profilingStoreClient = profilingStoreClient;
        this.profilingStoreSchema = profilingStoreSchema;
    }

    public List<Statistics> createStats() throws ProfilingException {
        Map<String, Object> aggregations = new HashMap<>();
        for (Field field : profilingStoreSchema.getProfilingStoreFieldList()) {
            String name = field.getName();
            Map<String, Object> onField = singletonMap("field", name);
            // Names join statistic and field, e.g. "count:age", so results for different fields
            // cannot collide; value_count counts documents that have a value in the field.
            aggregations.put("count:" + name, singletonMap("value_count", onField));
            aggregations.put("distinct:" + name, singletonMap("cardinality", onField));
            // min and max are requested only for numeric fields; keyword fields keep null for
            // both.
            if (isNumeric(field)) {
                aggregations.put("min:" + name, singletonMap("min", onField));
                aggregations.put("max:" + name, singletonMap("max", onField));
            }
        }
        JsonNode response = profilingStoreClient.aggregate(aggregations);
        // Exact because aggregate sets track_total_hits; e.g. 4 documents with 3 age values give
        // missing 4 − 3 = 1.
        long recordCount = response.at("/hits/total/value").asLong();
        JsonNode results = response.get("aggregations");

        List<Statistics> statisticsList = new ArrayList<>();
        for (Field field : profilingStoreSchema.getProfilingStoreFieldList()) {
            String name = field.getName();
            long count = results.get("count:" + name).get("value").asLong();
            // For a numeric field with no values at all, Elasticsearch returns null for min and
            // max, and asDouble turns that into 0.0.
            Double min = isNumeric(field) ? results.get("min:" + name).get("value").asDouble() : null;
            Double max = isNumeric(field) ? results.get("max:" + name).get("value").asDouble() : null;
            statisticsList.add(new Statistics(name, count, recordCount - count,
                    results.get("distinct:" + name).get("value").asLong(), min, max));
        }
        return statisticsList;
    }

    /**
     * Matches the generator, where integer, long, float and double are the only types other than
     * keyword.
     */
    private static boolean isNumeric(Field field) {
        return !ProfilingStoreSchemaGeneratorImpl.KEYWORD.equals(field.getType());
    }
}
