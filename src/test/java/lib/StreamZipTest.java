package lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamZipTest
{
  @TempDir
  Path tmp;

  @Test
  void folderZippedAndUnzippedIsEqual() throws Exception
  {
    File src = tmp.resolve("site").toFile();
    new File(src, "css/deep").mkdirs();
    Files.write(new File(src, "index.html").toPath(), "<p>hi</p>".getBytes(StandardCharsets.UTF_8));
    byte[] big = new byte[20_000];
    for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 31 >> 3);
    Files.write(new File(src, "css/deep/blob.bin").toPath(), big);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the zip writes its central directory, which must happen before the bytes are read
    // back.
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      // entries named relative to the folder's parent, so they start with "site/"
      DataUtils.zipDirectory(0, src, null, zip, new byte[4096]);
    }
    File dest = tmp.resolve("out").toFile();
    dest.mkdirs();
    DataUtils.unzip(new ByteArrayInputStream(bytes.toByteArray()), null, dest, null, new byte[4096]);

    assertEquals("<p>hi</p>", new String(Files.readAllBytes(new File(dest, "site/index.html").toPath()), StandardCharsets.UTF_8));
    assertArrayEquals(big, Files.readAllBytes(new File(dest, "site/css/deep/blob.bin").toPath()));
    // The two entries are index.html and css, so the zip adds nothing else at that level.
    assertEquals(2, new File(dest, "site").list().length);
  }

  @Test
  void nestedFolderEntryWithoutItsParentIsCreated() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      // The archive holds only the nested folder and no "site/" entry, so unzip has to create the
      // parent itself.
      zip.putNextEntry(new ZipEntry("site/empty/"));
    }
    File dest = tmp.toFile();
    DataUtils.unzip(new ByteArrayInputStream(bytes.toByteArray()), null, dest, null, new byte[4096]);
    assertTrue(new File(dest, "site/empty").isDirectory());
  }
}
