/*
 * The store's field list as the generator built it; the worker builds documents from it and the
 * statistics generator builds aggregations from it.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.iosdk.datasource.Field;

import java.util.List;

public class ProfilingStoreSchema {

    private List<Field> profilingStoreFieldList;

    public ProfilingStoreSchema(List<Field> profilingStoreFieldList) {
        this.profilingStoreFieldList = profilingStoreFieldList;
    }

    public List<Field> getProfilingStoreFieldList() {
        return profilingStoreFieldList;
    }
}
