// Stand-in for the host's stage API: the options and the ports of one stage run.
package com.g1.dcg.stage;

import java.util.Map;

public class StageContext {

    private Map options;
    private InputPort inputPort;
    private OutputPort outputPort;

    public StageContext(Map options, InputPort inputPort, OutputPort outputPort) {
        this.options = options;
        this.inputPort = inputPort;
        this.outputPort = outputPort;
    }

    public Map getOptions() {
        return options;
    }

    public InputPort getInputPort(int index) {
        return inputPort;
    }

    public OutputPort getOutputPort(String name) {
        return outputPort;
    }
}
