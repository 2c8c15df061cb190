// Stand-in for the host's stage API: hands out records, one at a time,
// to several readers at once; null when the input has ended.
package com.g1.dcg.stage;

import java.util.Collection;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class InputPort {

    private Queue<Map<String, Object>> records;

    public InputPort(Collection<Map<String, Object>> records) {
        this.records = new ConcurrentLinkedQueue<>(records);
    }

    public Map<String, Object> read() {
        return records.poll();
    }
}
