package lib;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a BaseServlet in the webapp directory; HttpServer serves it at each of these paths (a trailing * matches a prefix).
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Aliases {
    /**
     * An empty array, which is the default, gives the servlet no path at all.
     */
    String[] value() default {};
}
