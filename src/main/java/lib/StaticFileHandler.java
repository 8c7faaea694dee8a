package lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

/**
 * The last catch-all route: serves the files under the web root (DirectoryWebRoot) for GET and
 * HEAD, RequestDefaultFile for a folder, 404 for anything else. ResponseSpeedLimit, when above 0,
 * caps the bytes per second sent.
 */
final class StaticFileHandler extends BaseServlet {

    @Override
    @SneakyThrows
    protected void doGet(HttpRequest request, HttpResponse response) {
        File file = resolve(request.getUri());
        if (file == null) {
            response.setStatus(404);
            return;
        }
        response.setContentType(OptionsLookup.mimeType(file.getName()));
        // The length is taken from the file before the copy starts.
        response.setContentLength(file.length());
        int limit = ServerConfig.getResponseSpeedLimit();
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = response.getOutputStream();
            if (limit > 0) {
                ThrottledOutputStream throttled = new ThrottledOutputStream(out);
                throttled.allowedBytes = limit;
                out = throttled;
            }
            StreamUtils.copy(in, out, new byte[8192]);
        } finally {
            // Only the file stream is closed here; the response keeps its own.
            in.close();
        }
    }

    /**
     * The file for a request path below ServerOnRequestPath, or null when the path is unsafe (a
     * "." in a folder name, a "/" or other reserved character in the file name) or names no
     * file.
     */
    static File resolve(String uri) {
        String prefix = ServerConfig.getServerOnRequestPath();
        // The prefix is stripped and a "/" put back: with prefix "/app/", "/app/a.html" gives
        // "/a.html". Other paths are used unchanged.
        String path = uri.startsWith(prefix) ? "/" + uri.substring(prefix.length()) : uri;
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1) + ServerConfig.getRequestDefaultFile();
        }
        int index = path.lastIndexOf('/');
        // A path without "/" is refused. The folder part and the file name are checked with
        // different flags.
        if (index < 0 || !Url.isSafeSegment(path, 0, index, false, true) || !Url.isSafeSegment(path, index + 1, path.length(), true, false)) {
            return null;
        }
        // The leading "/" is dropped so the file resolves under the web root.
        File file = new File(ServerConfig.getWebRootDirectory(), path.substring(1));
        if (file.isDirectory()) {
            // A folder named without a trailing slash also gets the default file.
            file = new File(file, ServerConfig.getRequestDefaultFile());
        }
        return file.isFile() ? file : null;
    }
}
