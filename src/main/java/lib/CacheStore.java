package lib;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Strings by numeric id from the classpath resource "/NAME.properties" (id=text), loaded once
 * per name. A missing resource or id gives null.
 */
public final class CacheStore {
    private static final ConcurrentHashMap<String, Properties> tables = new ConcurrentHashMap<String, Properties>();

    private CacheStore() {
    }

    public static String getString(String name, int id, int mode) {
        Properties table = tables.get(name);
        if (table == null) {
            table = new Properties();
            InputStream in = CacheStore.class.getResourceAsStream("/" + name + ".properties");
            // A missing resource still caches an empty table, so it is not looked up again.
            if (in != null) {
                try {
                    try {
                        table.load(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    // A read error is logged, not thrown, and the table is cached anyway.
                    Log.log((byte) 4, e);
                }
            }
            // When two threads load the same name at once, the first table stored stays; each
            // caller still reads its own.
            tables.putIfAbsent(name, table);
        }
        return table.getProperty(Integer.toString(id));
    }
}
