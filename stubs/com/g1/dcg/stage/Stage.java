// Stand-in for the host's stage API.
package com.g1.dcg.stage;

public interface Stage {

    void execute(StageContext stageContext) throws StageException;
}
