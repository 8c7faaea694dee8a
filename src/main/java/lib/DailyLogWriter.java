package lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;

public final class DailyLogWriter extends Log implements Session {
    private final String basePath;
    final long maxBytes;
    private boolean autoFlush = ((Boolean) ConfigStore.getValue("dlogger",
            "flush", Boolean.TRUE)).booleanValue();
    private Writer writer;
    File currentFile;

    /**
     * Calendar field 5 is the day of the month, so file names repeat each month.
     */
    public static File fileFor(String base, Calendar cal) {
        return new File(FileOps.join(
                new String[]{base, "log", cal.get(5) + ".log"}));
    }

    public DailyLogWriter(String path, long maxBytes) {
        this.basePath = path;
        this.maxBytes = maxBytes;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof DailyLogWriter)
            return this.basePath.equals(((DailyLogWriter) o).basePath);
        return false;
    }

    /**
     * The file is opened without append, so an existing file for the same day is truncated. The
     * byte order mark is written before the writer wraps the stream. The old writer is closed only
     * after the new one is installed. On an IOException the previous writer stays in place.
     */
    public final void rotate() {
        try {
            this.currentFile = fileFor(this.basePath, Calendar.getInstance());
            this.currentFile.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(this.currentFile, false);
            FileOps.writeBom("UTF-8", out);
            Writer prev = this.writer;
            this.writer = new OutputStreamWriter(out, "UTF-8");
            if (prev != null) {
                try {
                    prev.close();
                } catch (Exception ignored) {
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * The first message opens the file.
     */
    private Writer getWriter() {
        if (this.writer == null) {
            rotate();
        }
        return this.writer;
    }

    @Override
    public final void logMessage(String msg) {
        try {
            Writer w = getWriter();
            w.write(msg);
            if (this.autoFlush) {
                w.flush();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final synchronized void close() {
        if (this.writer == null) {
            return;
        }
        try {
            this.writer.close();
            this.writer = null;
        } catch (Exception ignored) {
        }
    }
}
