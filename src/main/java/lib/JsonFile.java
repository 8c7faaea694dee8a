/*
 * Binds a JsonObject to a file. The main constructor loads the file if it exists and remembers its
 * detected encoding. save writes the table back in that encoding, or deletes the file once the
 * table is empty.
 */
package lib;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public final class JsonFile extends JsonObject
{
    private final File file;
    private String encoding;

    public JsonFile(Table table, File path, byte flags) {
        super(table);
        file = path;
        if (path.exists()) {
            load();
        }
        else {
            encoding = "UTF-8";
        }
    }

    public JsonFile(File path) {
        this(null, path, (byte) 0);
    }

    /**
     * Never reads the file, even if it exists, so a later save overwrites or deletes it without
     * its contents having been loaded.
     */
    public JsonFile(Table table, File path) {
        super(table);
        file = path;
        encoding = "UTF-8";
    }

    private JsonFile load() {
        try {
            BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file), 1024);
            // The detected encoding is kept so that save writes back in the same one. The same
            // buffered stream then feeds the reader, and the try block closes it.
            encoding = FileOps.detectEncoding(stream, "UTF-8");
            try (Reader reader = new InputStreamReader(stream, encoding)) {
                read(reader);
            }
            return this;
        }
        catch (IOException err) {
            throw sneakyThrow(err);
        }
    }

    public synchronized final void save(boolean bom) {
        if (isEmpty()) {
            // An empty table removes the file rather than writing an empty object.
            file.delete();
        }
        else {
            try {
                FileOutputStream stream = new FileOutputStream(file);
                if (bom) {
                    FileOps.writeBom(encoding, stream);
                }
                try (Writer writer = new OutputStreamWriter(stream, encoding)) {
                    // Pretty output starting at level -1, so top-level entries get no indent.
                    writeTo(writer, true, -1);
                }
            }
            catch (IOException err) {
                throw sneakyThrow(err);
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
