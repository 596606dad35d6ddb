// Stand-in for Apache Commons SCXML 2 (not served here): an error reporter that prints errors to standard error.
package org.apache.commons.scxml2.env;

import org.apache.commons.scxml2.ErrorReporter;

public class SimpleErrorReporter implements ErrorReporter {
    @Override
    public void onError(String errorCode, String errorDetail, Object errCtx) {
        System.err.println("SCXML error " + errorCode + ": " + errorDetail);
    }
}
