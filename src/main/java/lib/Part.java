package lib;

import java.io.IOException;
import java.io.InputStream;

/**
 * A single entry with a content stream, name and size.
 */
public interface Part {
    InputStream openStream();

    String getName();

    String getComment();

    long getSize();

    void setName(String name);

    void extract() throws IOException;
}
