/*
 * Writes a run's statistics as a pretty-printed JSON array to "<runID>.json" in the configured
 * directory.
 */
package com.pb.spectrum.profiling.stats;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.profiling.common.stats.Statistics;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public class StatisticsManager {

    private String statisticsDirectory;

    public String getStatisticsDirectory() {
        return statisticsDirectory;
    }

    public void setStatisticsDirectory(String statisticsDirectory) {
        this.statisticsDirectory = statisticsDirectory;
    }

    public void storeStats(String profileTableRunID, List<Statistics> statisticsList) throws IOException {
        // Creates the directory and any missing parents; an existing directory is accepted, but an
        // existing file at that path throws.
        File directory = Files.createDirectories(new File(statisticsDirectory).toPath()).toFile();
        // A file from an earlier run with the same ID is overwritten.
        new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(new File(directory, profileTableRunID + ".json"), statisticsList);
    }
}
