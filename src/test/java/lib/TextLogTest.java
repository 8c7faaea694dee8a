package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextLogTest
{
  @TempDir
  Path dir;

  private static String waitFor(File f, String text) throws Exception
  {
    String s = "";
    // Polls up to 100 times every 50 ms, about 5 seconds in all, because the text appears after
    // the log call returns.
    for (int i = 0; i < 100 && !s.contains(text); i++) {
      Thread.sleep(50);
      s = f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }
    return s;
  }

  @Test
  void fileLoggingWritesTheDatedFileAndASecondStartAppends() throws Exception
  {
    // The log folder does not exist yet (first run), and old files are cleaned up (days >= 0).
    File base = dir.resolve("logs").toFile();
    File config = dir.resolve("libjp.json").toFile();
    // Backslashes become '/' so that a Windows path stays valid inside the JSON string.
    FileUtils.writeString(config, "{\"dlogger\": {\"file\": \"" + base.getPath().replace("\\", "/") + "\", \"days\": 7}}");
    ConfigStore.setConfigFile(config);
    try {
      new DLoggerConfig().onBegin(null);
      Log.log((byte) 4, "first start", 42);
      File day = DailyLogWriter.fileFor(base.getPath(), Calendar.getInstance());
      String s = waitFor(day, "first start");
      assertTrue(s.matches("(?s)\uFEFF4 \\d\\d:\\d\\d:\\d\\d first start 42 \n.*"), s);

      // A restart on the same day keeps what was written before.
      Log.queue = null;
      new DLoggerConfig().onBegin(null);
      Log.log((byte) 4, "second start");
      s = waitFor(day, "second start");
      assertTrue(s.startsWith("\uFEFF4 ") && s.contains("first start 42") && s.contains("second start"), s);
      // A limit of -1 keeps trailing empty parts, so the number of marks is the number of parts
      // minus one.
      assertEquals(1, s.split("\uFEFF", -1).length - 1, "one byte-order mark");
    } finally {
      // Back to console logging for the other tests.
      Log.queue = null;
      // Walking backwards keeps the indices of the sinks not yet visited valid after each removal.
      for (int i = Log.sinks.size(); --i >= 0;) {
        if (Log.sinks.get(i) instanceof DailyLogWriter) {
          ((LogSink) Log.sinks.removeAt(i)).close();
        }
      }
      ConfigStore.setConfigFile(new File("libjp.json"));
    }
  }

  @Test
  void decimalCharsAreRightAlignedInALongerArray()
  {
    char[] digits = new char[5];
    DataUtils.intToDecimalChars(12, digits);
    assertEquals("00012", new String(digits));
  }
}
