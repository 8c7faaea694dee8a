package lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;

public final class DailyLogWriter extends Log implements LogSink {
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
                new String[]{base, "log", cal.get(Calendar.DAY_OF_MONTH) + ".log"}));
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
     * Opens the day's file for appending. It is started afresh when truncate is set (size limit)
     * or when it was last written before today, i.e. it is the same day of an earlier month. The
     * byte order mark is written only at the start of a file. The old writer is closed only
     * after the new one is installed. On an IOException the previous writer stays in place.
     */
    public final void rotate(boolean truncate) {
        try {
            Calendar today = Calendar.getInstance();
            this.currentFile = fileFor(this.basePath, today);
            this.currentFile.getParentFile().mkdirs();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            boolean append = !truncate && this.currentFile.lastModified() >= today.getTimeInMillis();
            FileOutputStream out = new FileOutputStream(this.currentFile, append);
            if (!append || this.currentFile.length() == 0)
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
            rotate(false);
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
