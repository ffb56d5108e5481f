/*
 * Produces a result on a queue thread, or fails with an IOException.
 */
package lu.bribevan.validator.runtime;

import java.io.IOException;

public interface ResponseSupplier<T> {

    T get() throws IOException;
}
