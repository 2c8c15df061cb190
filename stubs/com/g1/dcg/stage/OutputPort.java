// Stand-in for the host's stage API: keeps the records written to it.
package com.g1.dcg.stage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class OutputPort {

    private List<Map<String, Object>> records = Collections.synchronizedList(new ArrayList<>());

    public void write(Map<String, Object> record) {
        records.add(record);
    }

    public List<Map<String, Object>> getRecords() {
        return records;
    }
}
