// Stand-in for the host's stage API.
package com.g1.dcg.stage;

public class StageException extends Exception {

    public StageException(Throwable cause) {
        super(cause);
    }
}
