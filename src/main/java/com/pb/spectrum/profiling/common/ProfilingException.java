/*
 * Checked exception that wraps a lower-level cause, such as a failed store request.
 */
package com.pb.spectrum.profiling.common;

public class ProfilingException extends Exception {

    public ProfilingException(Throwable cause) {
        super(cause);
    }
}
