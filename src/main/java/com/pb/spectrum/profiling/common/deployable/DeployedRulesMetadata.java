/*
 * A deployed rule as read from its JSON file; ProfilingWorker compiles its pattern as a regular
 * expression.
 */
package com.pb.spectrum.profiling.common.deployable;

public class DeployedRulesMetadata {

    private String pattern;

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
