/*
 * Reads named values from one JSON configuration, parsed once and kept in a static field for all
 * later lookups. The file defaults to libjp.json resolved against the working directory;
 * setConfigFile swaps the path and drops the parsed copy so the next lookup parses the new one.
 * Lookups go category first, then key, and a failure anywhere along the way yields the caller's
 * default.
 */
package lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class ConfigStore
{
  private static JsonObject config;
  private static File configFile = new File("libjp.json").getAbsoluteFile();

  public static void setConfigFile(File file) {
    config = null;
    configFile = file.getAbsoluteFile();
  }

  public static File getConfigDirectory() {
    return configFile.getParentFile();
  }

  /**
   * When neither the file nor a classpath resource exists, config stays null, so every call
   * retries the load. A category value that is not a JsonObject fails the cast and lands in the
   * catch, which logs and returns defaultValue.
   */
  public static Object loadValue(Class owner, String categoryKey, String key, Class targetType, Object defaultValue, boolean convertValue)
  {
    try
    {
      if (config == null) {
        // A readable file wins; otherwise the classpath resource of the same name is parsed.
        if (configFile.canRead()) {
          try (Reader reader = new InputStreamReader(new FileInputStream(configFile), "UTF-8")) {
            config = new JsonObject(reader);
          }
        } else {
          InputStream stream;
          // The leading slash makes the lookup absolute, by the file's bare name at the classpath
          // root.
          if ((stream = owner.getResourceAsStream("/" + configFile.getName())) == null) {
            return defaultValue;
          }
          try (Reader reader = new InputStreamReader(stream, "UTF-8")) {
            config = new JsonObject(reader);
          }
        }
      }

      JsonObject category;
      if ((category = (JsonObject)config.getValue(categoryKey)) == null) {
        return defaultValue;
      }
      return category.get(key, targetType, defaultValue, convertValue);
    } catch (Exception e) {
      Log.log((byte)4, e);
    }return defaultValue;
  }

  /**
   * The default's class sets the target type, with String when the default is null; e.g. a default
   * of 5 asks for an Integer.
   */
  public static Object getValue(String categoryKey, String key, Object defaultValue)
  {
    if (defaultValue == null) {
      return loadValue(ConfigStore.class, categoryKey, key, String.class, defaultValue, true);
    }
    return loadValue(ConfigStore.class, categoryKey, key, defaultValue.getClass(), defaultValue, true);
  }
}
