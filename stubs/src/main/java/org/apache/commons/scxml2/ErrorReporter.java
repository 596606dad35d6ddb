// Stand-in for Apache Commons SCXML 2 (not served here): receives the errors a state chart meets while it runs.
package org.apache.commons.scxml2;

public interface ErrorReporter {
    void onError(String errorCode, String errorDetail, Object errCtx);
}
