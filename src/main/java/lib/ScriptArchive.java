package lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The files of the running script: names that are not absolute resolve in the script's
 * directory (the working directory outside a run).
 */
final class ScriptArchive {
    /**
     * Volatile so a base set by ScriptRunner.run is seen by other threads. It starts as the
     * working directory.
     */
    static volatile File base = new File("").getAbsoluteFile();

    private ScriptArchive() {
    }

    static File resolve(String name) {
        File file = new File(name);
        return file.isAbsolute() ? file : new File(base, name);
    }

    /**
     * A script is an existing file whose name ends in ".json".
     */
    static boolean isScriptFile(String name) {
        // ".JSON" counts too; the file must exist as a regular file.
        return name.toLowerCase().endsWith(".json") && resolve(name).isFile();
    }

    static ByteSource openScript(String name) throws IOException {
        return new InputStreamAdapter(new FileInputStream(resolve(name)), true);
    }
}
