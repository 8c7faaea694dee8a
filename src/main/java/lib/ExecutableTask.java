/*
 * ByteSink subtype whose subclasses supply an execute step that may fail with IOException.
 */
package lib;

import java.io.IOException;

public abstract class ExecutableTask extends ByteSink {
    public abstract void execute() throws IOException;
}
