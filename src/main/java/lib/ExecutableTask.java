package lib;

import java.io.IOException;

public abstract class ExecutableTask extends ByteSink2 {
    public abstract void execute() throws IOException;
}
