/*
 * Derives the profiling store's field list from a run's settings.
 */
package com.pb.spectrum.profiling.core;

public interface ProfilingStoreSchemaGenerator {

    ProfilingStoreSchema generateSchema(ProfilingRuntimeSettings profilingRuntimeSettings);
}
