/*
 * Looks up deployed rules stored as JSON files named after each rule in a configured directory.
 */
package com.pb.spectrum.profiling.common.deployable;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

public class RulesDeploymentManagerImpl {

    private String rulesDirectory;

    public void setRulesDirectory(String rulesDirectory) {
        this.rulesDirectory = rulesDirectory;
    }

    /**
     * Returns null when "<ruleName>.json" is absent or not a regular file; a file Jackson cannot
     * map onto DeployedRulesMetadata throws IOException.
     */
    public DeployedRulesMetadata getDeployedRuleInfo(String ruleName) throws IOException {
        File ruleFile = new File(rulesDirectory, ruleName + ".json");
        if (!ruleFile.isFile()) {
            return null;
        }
        return new ObjectMapper().readValue(ruleFile, DeployedRulesMetadata.class);
    }
}
