/*
 * Receives the IOException a supplier threw, on the main thread.
 */
package lu.bribevan.validator.runtime;

import java.io.IOException;

public interface ResponseHandler {

    void handle(IOException error);
}
