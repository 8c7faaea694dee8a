package lib;

import java.io.IOException;
import java.io.InputStream;

/**
 * One uploaded part of a multipart/form-data request body.
 */
public interface Part {
    InputStream openStream() throws IOException;

    /** The form field name. */
    String getName();

    /** The file name the client sent, or null for a plain field. */
    String getFileName();

    long getSize();

    /** Deletes the part's temporary file. */
    void delete() throws IOException;
}
