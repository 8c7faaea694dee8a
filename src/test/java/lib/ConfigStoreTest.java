package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigStoreTest {
  static class Owner {
  }

  @TempDir
  Path dir;

  @AfterEach
  void restore() {
    // Restores the static config file so later tests do not read this test's temporary file.
    ConfigStore.setConfigFile(new File("libjp.json"));
  }

  @Test
  void readsTypedValuesAndDefaultsOnce() throws Exception {
    File file = dir.resolve("libjp.json").toFile();
    // The file mixes a line comment into the JSON, and gives ratio as a string that must still be
    // read as a double.
    Files.write(file.toPath(), ("{\"jws\": {\"port\": 8080, \"name\": \"srv\", \"ratio\": \"0.5\"},\n"
        + " // comment\n \"dlogger\": {\"level\": 3}}").getBytes(StandardCharsets.UTF_8));
    ConfigStore.setConfigFile(file);

    assertEquals(8080, ConfigStore.getValue("jws", "port", 80));
    assertEquals("srv", ConfigStore.getValue("jws", "name", null));
    assertEquals(0.5, ConfigStore.getValue("jws", "ratio", 1.0));
    assertEquals(7, ConfigStore.getValue("jws", "missing", 7));
    // An unknown category gives the default, just as an unknown key does.
    assertEquals("d", ConfigStore.getValue("nocategory", "x", "d"));
    // The config directory is the absolute parent of the config file.
    assertEquals(dir.toFile().getAbsoluteFile(), ConfigStore.getConfigDirectory());

    // parsed once: a later change of the file is not seen
    Files.write(file.toPath(), "{\"dlogger\": {\"level\": 9}}".getBytes(StandardCharsets.UTF_8));
    assertEquals(3, ConfigStore.getValue("dlogger", "level", 0));
  }

  @Test
  void missingFileFallsBackToClasspathResourceOfSameName() throws Exception {
    Path res = Files.createDirectories(dir.resolve("res"));
    Files.write(res.resolve("libjp.json"), "{\"jws\": {\"port\": 8081}}".getBytes(StandardCharsets.UTF_8));
    // This path does not exist, so the value has to come from the resource of the same name.
    ConfigStore.setConfigFile(dir.resolve("libjp.json").toFile());
    // an owner class loaded from the resource folder, so its resources are looked up there
    try (InputStream in = Owner.class.getResourceAsStream("ConfigStoreTest$Owner.class")) {
      Files.copy(in, Files.createDirectories(res.resolve("lib")).resolve("ConfigStoreTest$Owner.class"));
    }
    // With a null parent, the loader does not reach the test classpath, so Owner and its resources
    // resolve only from res.
    Class owner = new URLClassLoader(new URL[] {res.toUri().toURL()}, null).loadClass("lib.ConfigStoreTest$Owner");

    assertEquals(8081, ConfigStore.loadValue(owner, "jws", "port", Integer.class, 80, true));
    assertEquals(5, ConfigStore.loadValue(owner, "jws", "missing", Integer.class, 5, true));
  }
}
