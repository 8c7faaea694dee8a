package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextFileUtilsTest
{
  @TempDir
  Path dir;

  @Test
  void writesAndReadsTextWithoutByteOrderMark() throws Exception
  {
    // A CJK character takes 3 bytes in UTF-8, so this checks multi-byte text round-trips.
    File f = FileUtils.writeString(dir.resolve("plain.txt").toFile(), "h\u00e9llo w\u00f6rld \u4e2d");
    assertEquals("h\u00e9llo w\u00f6rld \u4e2d", FileUtils.readString(f, null, false));
    // Shorter than any byte-order mark: the content must survive the detection.
    FileUtils.writeString(f, "ab");
    assertEquals("ab", FileUtils.readString(f, null, false));
  }

  @Test
  void readsTextAfterAByteOrderMarkInItsCharset() throws Exception
  {
    String text = "\u00e4\u00f6\u00fc \u4e2d\u6587";
    for (String cs : new String[] { "UTF-8", "UTF-16LE", "UTF-16BE", "GB18030" }) {
      File f = dir.resolve(cs + ".txt").toFile();
      try (FileOutputStream out = new FileOutputStream(f)) {
        // The mark comes first and the text follows in the same charset, so the reader must detect
        // the charset from the mark.
        FileOps.writeBom(cs, out);
        out.write(text.getBytes(cs));
      }
      assertEquals(text, FileUtils.readString(f, null, false), cs);
    }
  }

  @Test
  void replaceAllWrappedWithAnEmptyTargetEnds()
  {
    // An empty target matches at every position, so a search that never advances would not end.
    assertEquals("ab", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> TextScanner.replaceAllWrapped("ab", "", "x", "\\")));
  }
}
