// Stand-in for the dataflow host's performance monitor: logs the time from start to stop.
package com.g1.dcg.server.perfmon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Monitor {

    private Log log = LogFactory.getLog(this.getClass());
    private String name;
    private long startNanos;

    Monitor(String name) {
        this.name = name;
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    public void stop() {
        log.info(name + " took " + (System.nanoTime() - startNanos) / 1000000 + " ms");
    }
}
