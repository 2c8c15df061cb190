/*
 * Builds the store schema: one field per input field, keeping integer, long, float and double and
 * turning every other type into keyword, then one keyword field per rule. Field order follows the
 * iteration order of the two settings maps.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.iosdk.datasource.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ProfilingStoreSchemaGeneratorImpl implements ProfilingStoreSchemaGenerator {

    /**
     * StatisticsGenerator treats every type other than this as numeric.
     */
    static final String KEYWORD = "keyword";

    @Override
    public ProfilingStoreSchema generateSchema(ProfilingRuntimeSettings profilingRuntimeSettings) {
        List<Field> fields = new ArrayList<>();
        for (Map.Entry<String, String> inputField : profilingRuntimeSettings.getDataMapSchema().entrySet()) {
            // e.g. "integer" stays integer, while "string" or "date" gives keyword.
            String type = Arrays.asList("integer", "long", "float", "double").contains(inputField.getValue()) ? inputField.getValue() : KEYWORD;
            fields.add(new Field(inputField.getKey(), type));
        }
        for (String ruleName : profilingRuntimeSettings.getRulesMetadataMap().keySet()) {
            fields.add(new Field(ruleName, KEYWORD));
        }
        return new ProfilingStoreSchema(fields);
    }
}
