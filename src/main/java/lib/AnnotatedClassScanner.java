package lib;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the webapp's component classes: the classes of a folder of .class files, or of a jar,
 * that carry a given annotation at type level. Classes of a webapp directory other than the
 * program's own location are loaded by a class loader over that directory and the jars in it.
 */
final class AnnotatedClassScanner {
    /**
     * This loader is used for every class that scan loads. It starts as this class's own loader
     * until initialize replaces it.
     */
    private static ClassLoader loader = AnnotatedClassScanner.class.getClassLoader();

    private AnnotatedClassScanner() {
    }

    /**
     * Prepares the class loader for ServerConfig.getWebAppDirectory().
     */
    static synchronized void initialize() {
        File dir = ServerConfig.getWebAppDirectory().getAbsoluteFile();
        ClassLoader own = AnnotatedClassScanner.class.getClassLoader();
        // When the webapp directory is the one this code was loaded from, the own loader already
        // sees those classes, so no second loader is built for them.
        if (dir.equals(new File(FileOps.getCodeLocation(AnnotatedClassScanner.class)).getAbsoluteFile())) {
            loader = own;
            return;
        }
        List<URL> urls = new ArrayList<URL>();
        try {
            urls.add(dir.toURI().toURL());
            // listFiles gives null when dir cannot be listed. Then only the directory itself goes
            // on the class path.
            File[] jars = dir.listFiles();
            if (jars != null) {
                for (File jar : jars) {
                    if (jar.getName().endsWith(".jar")) {
                        urls.add(jar.toURI().toURL());
                    }
                }
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(dir.toString(), e);
        }
        // The own loader is the parent, so URLClassLoader asks it first and only falls back to the
        // webapp URLs.
        loader = new URLClassLoader(urls.toArray(new URL[0]), own);
    }

    /**
     * Puts each class of dir (a folder or a jar, and the jars in the folder) that carries the
     * annotation into target, as class -> annotation. Classes that cannot be loaded are skipped.
     */
    static void scan(File dir, MutableTable target, Class<? extends Annotation> annotation) throws IOException {
        List<String> names = new ArrayList<String>();
        if (dir.isDirectory()) {
            // Names come from the folder layout, starting from the empty package at dir, so
            // a/b/C.class becomes a.b.C.
            collect(dir, "", names);
            File[] jars = dir.listFiles();
            for (File jar : jars == null ? new File[0] : jars) {
                if (jar.isFile() && jar.getName().endsWith(".jar")) {
                    collectJar(jar, names);
                }
            }
        } else if (dir.isFile()) {
            collectJar(dir, names);
        }
        for (String name : names) {
            Class cls;
            try {
                // Passing false means static initializers do not run just for scanning. Any
                // Throwable, including linkage errors, skips the class.
                cls = Class.forName(name, false, loader);
            } catch (Throwable e) {
                continue;
            }
            Annotation found = cls.getAnnotation(annotation);
            if (found != null) {
                target.put(cls, found);
            }
        }
    }

    private static void collect(File dir, String pkg, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, pkg + f.getName() + ".", names);
            } else if (f.getName().endsWith(".class")) {
                // 6 is the length of ".class".
                names.add(pkg + f.getName().substring(0, f.getName().length() - 6));
            }
        }
    }

    private static void collectJar(File jar, List<String> names) throws IOException {
        JarFile file = new JarFile(jar);
        try {
            for (Enumeration<JarEntry> e = file.entries(); e.hasMoreElements(); ) {
                String n = e.nextElement().getName();
                if (n.endsWith(".class")) {
                    // Jar entries use '/' as separator, so "a/b/C.class" becomes "a.b.C".
                    names.add(n.substring(0, n.length() - 6).replace('/', '.'));
                }
            }
        } finally {
            // Closing in finally releases the jar even when reading its entries fails.
            file.close();
        }
    }
}
