/*
 * Runs the Profiler stage end to end against an Elasticsearch node started in this JVM on a free
 * port, feeding it the records and options in example/run.json and then checking the statistics
 * file the run writes. The system properties are set and the node started before the Spring
 * context is created, so both are in place when the context is built.
 */
package com.pb.spectrum.profiling.stage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.pb.spectrum.profiling.example.ElasticsearchNode;
import org.elasticsearch.node.Node;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

public class ProfilerStageTest {

    private static ObjectMapper mapper = new ObjectMapper();
    private static JsonNode exampleRun;
    private static Node node;
    private static ClassPathXmlApplicationContext context;

    @BeforeClass
    public static void startNodeAndContext() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed at once so the node can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("profiling.elasticsearch.port", String.valueOf(port));
        System.setProperty("profiling.rules.dir", "example/rules");
        System.setProperty("profiling.stats.dir", "target/test-stats");
        exampleRun = mapper.readTree(new File("example/run.json"));
        node = new ElasticsearchNode(port).start();
        context = new ClassPathXmlApplicationContext("profiling-context.xml");
    }

    @AfterClass
    public static void stopContextAndNode() throws Exception {
        context.close();
        node.close();
    }

    /**
     * Runs one stage execution with the given run ID and profile_rules text, then checks the
     * records passed through and the statistics stored for that run ID.
     */
    private void runAndAssertStatistics(String runId, String rules) throws Exception {
        Map<String, Object> options = new HashMap<>();
        options.put("profile_table_run_id", runId);
        // Object-valued options go in as their JSON text.
        options.put("internal_fields", exampleRun.at("/options/internal_fields").toString());
        options.put("profile_rules", rules);
        OutputPort outputPort = new OutputPort();
        InputPort inputPort = new InputPort(mapper.convertValue(exampleRun.get("records"), List.class));
        context.getBean(Stage.class).execute(new StageContext(options, inputPort, outputPort));

        // Each of the four example records must come out on the output port.
        assertEquals(4, outputPort.getRecords().size());
        Map<Object, List<Object>> stats = new TreeMap<>();
        // A TreeMap keyed by field name fixes the order of the string compared below, whatever
        // order the file lists fields in.
        for (Map<String, Object> field : mapper.readValue(new File("target/test-stats", runId + ".json"), Map[].class)) {
            stats.put(field.get("fieldName"), Arrays.asList(field.get("count"), field.get("missing"), field.get("distinct"), field.get("min"), field.get("max")));
        }
        // e.g. age: 3 of 4 records have a value, 1 is missing, 3 are distinct, range 27 to 41;
        // name has 4 values but 3 distinct. Jackson reads JSON integers as Integer and decimals as
        // Double, so counts print without a decimal point, min and max with one, and keyword
        // fields show null.
        assertEquals("{EmailRule=[3, 1, 3, null, null], age=[3, 1, 3, 27.0, 41.0], email=[4, 0, 4, null, null], name=[4, 0, 3, null, null]}",
                stats.toString());
    }

    @Test
    public void profilesRunAndStoresStatistics() throws Exception {
        runAndAssertStatistics("Run-1", exampleRun.at("/options/profile_rules").toString());
    }

    /**
     * A profile_rules value that is truncated JSON must surface as StageException, so the
     * assertions are never reached.
     */
    @Test(expected = StageException.class)
    public void badRulesJsonEndsInStageException() throws Exception {
        runAndAssertStatistics("Run-bad", "{EmailRule");
    }

    /**
     * Changes concurrency and batch size over JMX before a run and expects the same statistics as
     * with the defaults. The settings stay in effect for tests that run later against the same
     * context.
     */
    @Test
    public void jmxSettingsApplyToNextRun() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.pb.spectrum.profiling:manager=ProfileRunConcurrentSettings");
        server.setAttribute(name, new Attribute("ConcurrencyPerTable", 2));
        server.setAttribute(name, new Attribute("BatchSize", 1));

        runAndAssertStatistics("Run-2", exampleRun.at("/options/profile_rules").toString());
    }
}
