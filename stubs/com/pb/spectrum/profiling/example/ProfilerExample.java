// Stand-in for the dataflow host: for each run-file path read from standard input, runs the
// Profiler stage and prints the statistics stored for the run.
package com.pb.spectrum.profiling.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.pb.spectrum.profiling.stats.StatisticsManager;
import org.elasticsearch.node.Node;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class ProfilerExample {

    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        Scanner input = new Scanner(System.in);
        try (Node node = new ElasticsearchNode(Integer.getInteger("profiling.elasticsearch.port", 9200)).start();
             ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("profiling-context.xml")) {
            while (input.hasNextLine()) {
                Map<String, Object> run = mapper.readValue(new File(input.nextLine().trim()), Map.class);
                Map<String, Object> options = (Map<String, Object>) run.get("options");
                // the host hands an option that is a JSON object or list over as its JSON text
                options.replaceAll((name, value) -> value instanceof Map || value instanceof List ? mapper.valueToTree(value).toString() : value);
                OutputPort outputPort = new OutputPort();
                context.getBean(Stage.class).execute(new StageContext(options, new InputPort((List) run.get("records")), outputPort));
                File stats = new File(context.getBean(StatisticsManager.class).getStatisticsDirectory(), options.get("profile_table_run_id") + ".json");
                System.out.println(outputPort.getRecords().size() + " records profiled; " + stats + ":");
                System.out.println(new String(Files.readAllBytes(stats.toPath())));
            }
        }
    }
}
