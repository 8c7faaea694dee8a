package lib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.CharsetDecoder;

/**
 * The request HttpServer builds: BaseRequest with multipart/form-data bodies. Plain fields
 * become parameters (at most MaxPostContentLength bytes each); file parts are kept in files of
 * the temp directory (at most MaxPartContentLength bytes each) until the request is closed.
 */
final class RequestImpl extends BaseRequest {

    RequestImpl(String method, String uri, String query, String protocol, InetAddress remoteAddress, int listenPort,
                ServerContext server, CharsetDecoder decoder, SocketInputStream connection, byte[] body,
                Sequence listeners) throws IOException {
        super(method, uri, query, protocol, remoteAddress, listenPort, server, decoder, connection, body, listeners);
    }

    @Override
    protected void parseMultipart(String contentType, InputStream stream, CharBuilder tmp, byte[] buffer, CharsetDecoder decoder,
                                  MutableTable headers, MutableTable parameters, MutableTable uploadedFiles) throws IOException {
        MutableTable typeParams = new JsonMap();
        // Splits the content type's ';'-separated parameters into typeParams; the boundary value
        // may arrive quoted.
        OptionsLookup.parseQuery(contentType, 8, ';', null, null, true, null, typeParams);
        String boundary = unquote(OptionsLookup.getFirstValue(typeParams, "boundary", 0));
        // A missing or empty boundary throws, with the whole content type as the message.
        if (TextScanner.isEmpty(boundary)) {
            throw new IllegalArgumentException(contentType);
        }
        // Inside the body a delimiter is CRLF, "--" and the boundary, so the CRLF before it is not
        // part of the part's data. ISO-8859-1 gives one byte per character.
        byte[] delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
        // The body starts with the first delimiter line.
        StreamUtils.copyUntilSequence(stream, null, ("--" + boundary).getBytes("ISO-8859-1"), buffer.length);
        while (true) {
            // After a delimiter comes "--" at the end of the body, or the end of the line.
            int r = StreamUtils.readLine(stream, buffer, false);
            // A read of 0 bytes, or a line starting with "--" (the closing delimiter), ends the
            // body. Parameters and files read so far are kept.
            if (r == 0 || r >= 2 && buffer[0] == '-' && buffer[1] == '-') {
                return;
            }
            MutableTable partHeaders = new JsonMap();
            OptionsLookup.readHeaders(stream, buffer, decoder, partHeaders);
            MutableTable disposition = new JsonMap();
            // The part's name and filename come from its Content-Disposition parameters.
            OptionsLookup.parseQuery(OptionsLookup.getFirstValue(partHeaders, "Content-Disposition", 4), 8, ';', null, null, true, null, disposition);
            String name = unquote(OptionsLookup.getFirstValue(disposition, "name", 0));
            String fileName = unquote(OptionsLookup.getFirstValue(disposition, "filename", 0));
            // Only a part without a filename attribute is a plain field. filename="" unquotes to
            // "", not null, so that part is still stored as a file.
            if (fileName == null) {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                // A result of 0 is taken as the body ending before the next delimiter.
                if (StreamUtils.copyUntilSequence(stream, value, delimiter, ServerConfig.getMaxPostContentLength()) == 0) {
                    throw new IOException("multipart body ends early");
                }
                // Repeated field names append in order, so a name sent twice gives a two-element
                // sequence.
                Sequence values = (Sequence) parameters.get(name);
                if (values == null) {
                    parameters.put(name, values = new ListSequence(1));
                }
                values.add(decoder.decode(java.nio.ByteBuffer.wrap(value.toByteArray())).toString());
            } else {
                File dir = ServerConfig.getTempDirectory();
                // The result of mkdirs is ignored; createTempFile throws IOException when the file
                // cannot be made.
                dir.mkdirs();
                File file = File.createTempFile("part", ".tmp", dir);
                FilePart part = new FilePart(name, fileName, file);
                // Registered first, so close() deletes the file even when the copy fails.
                uploadedFiles.put(name, part);
                OutputStream out = new FileOutputStream(file);
                try {
                    if (StreamUtils.copyUntilSequence(stream, out, delimiter, ServerConfig.getMaxPartContentLength()) == 0) {
                        throw new IOException("multipart body ends early");
                    }
                } finally {
                    // Closed on both paths, also when the copy throws.
                    out.close();
                }
            }
        }
    }

    /**
     * Strips one pair of surrounding double quotes and nothing else: "\"a\"" gives "a". A lone
     * "\"" and null come back unchanged.
     */
    private static String unquote(String s) {
        return s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /**
     * An uploaded file part backed by its temp file. Size and content are read from disk on each
     * call.
     */
    private static final class FilePart implements Part {
        private final String name;
        private final String fileName;
        private final File file;

        FilePart(String name, String fileName, File file) {
            this.name = name;
            this.fileName = fileName;
            this.file = file;
        }

        @Override
        public InputStream openStream() throws IOException {
            // Each call opens a new stream, which the caller closes.
            return new FileInputStream(file);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public long getSize() {
            return file.length();
        }

        @Override
        public void delete() throws IOException {
            // An absent file is a no-op; a failed delete throws with the file's path.
            if (file.exists() && !file.delete()) {
                throw new IOException(file.toString());
            }
        }
    }
}
