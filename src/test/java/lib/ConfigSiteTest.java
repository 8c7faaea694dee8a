package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigSiteTest {
  @TempDir
  Path dir;

  @AfterEach
  void restore() {
    // Points ConfigStore back at its default file, because the config file is static state that
    // would otherwise carry over into other tests.
    ConfigStore.setConfigFile(new File("libjp.json"));
  }

  @Test
  void savesChangeAndNotifiesExactAndPrefixHandlersOnce() {
    ConfigStore.setConfigFile(dir.resolve("libjp.json").toFile());
    List<String> exact = new ArrayList<>(), prefix = new ArrayList<>();
    ConfigChangeRegistry.register((mode, key, value) -> exact.add(mode + " " + key + "=" + value),
        SiteConfig.pageFooterKey);
    ConfigChangeRegistry.register((mode, key, value) -> prefix.add(mode + " " + key),
        "KEY_000*");

    SiteConfig config = new SiteConfig();
    config.set(SiteConfig.pageFooterKey, "footer").set(SiteConfig.buttonColorKey, "#fff").save();

    // Site settings are saved to their own file, w3sc.json, in the same directory as the config
    // file.
    File saved = new File(dir.toFile(), "w3sc.json");
    assertTrue(saved.isFile());
    assertEquals("footer", new JsonFile(saved).getValue(SiteConfig.pageFooterKey));
    assertEquals("#fff", new SiteConfig().get(SiteConfig.buttonColorKey));
    // The exact-key handler fires once, with mode 0, for the footer key only.
    assertEquals(List.of("0 " + SiteConfig.pageFooterKey + "=footer"), exact);
    // The prefix handler fires once, with mode 1 and the pattern as key, even though two keys
    // changed.
    assertEquals(List.of("1 KEY_000*"), prefix);
  }
}
