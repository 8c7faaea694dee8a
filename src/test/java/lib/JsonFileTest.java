package lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonFileTest {
  @TempDir
  Path dir;

  @Test
  void keepsEncodingAndByteOrderMarkOnSave() throws Exception {
    File file = dir.resolve("data.json").toFile();
    // getBytes with UTF_16LE writes no byte order mark, so FF FE is added by hand.
    byte[] text = "{\"name\": \"\u00e9t\u00e9\"}".getBytes(StandardCharsets.UTF_16LE);
    byte[] withBom = new byte[text.length + 2];
    withBom[0] = (byte) 0xFF;
    withBom[1] = (byte) 0xFE;
    System.arraycopy(text, 0, withBom, 2, text.length);
    Files.write(file.toPath(), withBom);

    JsonFile json = new JsonFile(file);
    assertEquals("\u00e9t\u00e9", json.getValue("name"));
    json.put("n", 2);
    json.save(true);

    byte[] saved = Files.readAllBytes(file.toPath());
    // The saved file starts with the same byte order mark it was read with.
    assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFE}, Arrays.copyOf(saved, 2));
    JsonFile back = new JsonFile(file);
    assertEquals("\u00e9t\u00e9", back.getValue("name"));
    assertEquals(2, back.getValue("n"));

    // an emptied object removes its file
    back.remove("name");
    back.remove("n");
    // With every key removed, saving deletes the file instead of writing an empty object.
    back.save(false);
    assertFalse(file.exists());
  }
}
