// Stand-in for the dataflow host's performance monitor.
package com.g1.dcg.server.perfmon;

public class MonitorFactory {

    public static Monitor createMonitor(String name) {
        return new Monitor(name);
    }
}
