package lib;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service methods ServiceInvoker.dispatch calls: the public methods of a service class by
 * name, and for an instance method the one service object kept for its request path.
 */
final class ServiceRegistry {
    private static final ConcurrentHashMap<String, Method> methods = new ConcurrentHashMap<String, Method>();
    private static final ConcurrentHashMap<String, Object> services = new ConcurrentHashMap<String, Object>();

    private ServiceRegistry() {
    }

    /**
     * The public method called name declared by cls, or null. For an instance method a service
     * object of cls is created once and kept under uri, for get(uri).
     */
    static Method getMethod(String app, String uri, Class cls, String name) throws ReflectiveOperationException {
        // Cached per app, class and name, so the same method name in two apps is kept apart.
        String key = app + '/' + cls.getName() + '#' + name;
        Method found = methods.get(key);
        if (found == null) {
            // Only declared methods are searched. The first public one with the name wins, and
            // getDeclaredMethods order is unspecified for overloads.
            for (Method m : cls.getDeclaredMethods()) {
                if (m.getName().equals(name) && Modifier.isPublic(m.getModifiers())) {
                    found = m;
                    break;
                }
            }
            if (found == null) {
                // Misses are not cached; each lookup of an unknown name scans again.
                return null;
            }
            methods.put(key, found);
        }
        if (!Modifier.isStatic(found.getModifiers()) && !services.containsKey(uri)) {
            // Needs an accessible no-argument constructor. Two threads may both construct an
            // object, but putIfAbsent keeps only the first.
            services.putIfAbsent(uri, cls.getDeclaredConstructor().newInstance());
        }
        return found;
    }

    /** The service object for uri, or null when only static methods were called there. */
    static Object get(String uri) {
        return services.get(uri);
    }

    /** The request parameter name for a ParamIndexAnn name; null when it names none. */
    static String resolveKey(String app, String name, Object context) {
        // A null or empty name gives null.
        return TextScanner.isEmpty(name) ? null : name;
    }
}
