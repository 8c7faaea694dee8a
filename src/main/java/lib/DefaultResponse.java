package lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;

/**
 * HttpServer's response writer. The body is buffered until the request is done (or the buffer
 * outgrows BUFFER_LIMIT), so the status line and headers can still change and Content-Length is
 * known. Keep-alive is offered only to HTTP/1.1 clients when the length is known; a new session
 * is sent as a Set-Cookie header.
 */
final class DefaultResponse implements HttpResponse {
    /**
     * Reaching this sends the head before the body ends, with no Content-Length unless one was
     * set, so keep-alive is lost.
     */
    private static final int BUFFER_LIMIT = 65536;

    private final BaseRequest request;
    private final OutputStream out;
    private final boolean head;
    /**
     * Case-insensitive, so content-type and Content-Type are one header; headers go out sorted by
     * name.
     */
    private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    int status = 200;
    String charset = ServerConfig.getResponseCharset();
    private boolean committed;
    private long discarded;
    private PrintWriter writer;

    private final OutputStream body = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            // Single bytes take the array path so HEAD counting and buffering apply alike.
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // A HEAD response only counts its body, for Content-Length.
            if (head) {
                discarded += len;
            } else if (committed) {
                // After commit the body goes straight to the connection, unbuffered.
                out.write(b, off, len);
            } else {
                output.write(b, off, len);
                if (output.size() >= BUFFER_LIMIT) {
                    commit(false);
                }
            }
        }
    };

    DefaultResponse(BaseRequest request, OutputStream out) {
        this.request = request;
        this.out = out;
        // HEAD bodies are counted, never sent.
        this.head = "HEAD".equals(request.method);
    }

    @Override
    public void setHeader(String key, String value) {
        // Null removes the header, so callers can unset one.
        if (value == null) {
            headers.remove(key);
        } else {
            headers.put(key, value);
        }
    }

    String getHeader(String key) {
        return headers.get(key);
    }

    @Override
    public void setStatus(int value) {
        status = value;
    }

    @Override
    public void setContentType(String type) {
        setHeader("Content-Type", type);
    }

    void setCharacterEncoding(String charsetName) {
        charset = charsetName;
    }

    @Override
    public void setContentLength(long length) {
        setHeader("Content-Length", Long.toString(length));
    }

    @Override
    public String getCharset() {
        return charset;
    }

    @Override
    public OutputStream getOutputStream() {
        return body;
    }

    @Override
    public PrintWriter getWriter() {
        if (writer == null) {
            try {
                // Not auto-flushing; flush pushes the writer's chars into body before anything is
                // sent.
                writer = new PrintWriter(new OutputStreamWriter(body, charset), false);
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name is reported as an IllegalArgumentException carrying the
                // name.
                throw new IllegalArgumentException(charset);
            }
        }
        return writer;
    }

    @Override
    public void reset() {
        // Once the head is out, status and headers can no longer change.
        if (committed) {
            throw new IllegalStateException();
        }
        status = 200;
        headers.clear();
        output.reset();
        discarded = 0;
        // Dropping the writer lets the next getWriter pick up the reset charset.
        writer = null;
        charset = ServerConfig.getResponseCharset();
    }

    @Override
    public boolean isCommitted() {
        return committed;
    }

    /**
     * Sends the status line, the headers and the buffered body. When complete is true the body
     * is final, so its length becomes the Content-Length unless one was set.
     */
    private void commit(boolean complete) throws IOException {
        if (committed) {
            return;
        }
        // Set before anything is sent, so a second call, even after a failed write, returns at
        // once.
        committed = true;
        if (complete && !headers.containsKey("Content-Length")) {
            // HEAD uses the counted length; e.g. a 1200-byte body gives Content-Length: 1200 with
            // nothing sent.
            setContentLength(head ? discarded : output.size());
        }
        String type = headers.get("Content-Type");
        // The charset is added only to types needsCharset accepts and that name none yet.
        if (type != null && OptionsLookup.needsCharset(type) && !type.contains("charset=")) {
            headers.put("Content-Type", type + "; charset=" + charset);
        }
        // Without a length the client finds the body's end only when the connection closes, so no
        // keep-alive.
        boolean keepAlive = headers.containsKey("Content-Length")
                && "HTTP/1.1".equals(request.getProtocol())
                && !"close".equalsIgnoreCase(request.getHeader("Connection"))
                && !"close".equalsIgnoreCase(headers.get("Connection"));
        // Overrides any Connection header the handler set.
        headers.put("Connection", keepAlive ? "keep-alive" : "close");
        CharBuilder b = new CharBuilder();
        // The status line always says HTTP/1.1, whatever the request's protocol.
        b.appendString("HTTP/1.1 ").appendInt(status).appendChar(' ').appendString(OptionsLookup.statusText(status)).appendString("\r\n");
        b.appendString("Server: ").appendString(ServerConfig.getServerAppName()).appendString("\r\n");
        if (request.sessionCreated) {
            b.appendString("Set-Cookie: ").appendString(sessionCookie()).appendString("\r\n");
        }
        for (Map.Entry<String, String> h : headers.entrySet()) {
            b.appendString(h.getKey()).appendString(": ").appendString(h.getValue()).appendString("\r\n");
        }
        b.appendString("\r\n");
        // One write for the head and the buffered body, so they leave in one packet when small.
        ByteArrayOutputStream all = new ByteArrayOutputStream(b.length() + output.size());
        // The head is encoded as UTF-8, independent of the body charset.
        all.write(b.toString().getBytes("UTF-8"));
        output.writeTo(all);
        all.writeTo(out);
        // Later flushes send only what is written after this point.
        output.reset();
    }

    /**
     * The session cookie: its name is SessionIDName, followed by the listen port in hex when
     * CookieBindPort is set; its value is the session id as BaseRequest reads it back
     * (DataUtils.hashString).
     */
    private String sessionCookie() {
        long id = request.session.id;
        String value;
        if (ServerConfig.getSessionIdEncodeType() == 0) {
            // Mode 0 sends the id in hex, e.g. 255 as ff; other modes send its 8 bytes big-endian
            // in URL-safe Base64.
            value = Long.toHexString(id);
        } else {
            byte[] bytes = new byte[8];
            // Filling from the last byte back puts the most significant byte first.
            for (int i = 8; --i >= 0; id >>>= 8) {
                bytes[i] = (byte) id;
            }
            value = new String(Base64Codec.getUrlSafe().encode(bytes));
        }
        // With the port bound, name SID on port 8080 gives SID1f90.
        String name = ServerConfig.getSessionIdName() + (ServerConfig.isCookieBindPort() ? Integer.toHexString(request.port) : "");
        return name + "=" + value + "; Path=/; HttpOnly";
    }

    /**
     * Sends what is buffered: the first call commits the status line and headers.
     */
    @Override
    public void flush() throws IOException {
        if (writer != null) {
            // The writer flushes into body first, so its chars are counted before commit.
            writer.flush();
        }
        if (committed) {
            output.writeTo(out);
            output.reset();
        } else {
            // The first flush commits, taking the body so far as its full length.
            commit(true);
        }
        out.flush();
    }

    @Override
    public void close() {
        // Drops what is still buffered; nothing is sent and out is left open.
        writer = null;
        output.reset();
    }
}
