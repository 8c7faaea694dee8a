package lib;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a setting-key field with a name, description and value type (default "text"); SiteConfig
 * supplies defaults only for keys whose field carries it.
 */
@Documented
@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ConfigMeta{
    String name();
    String description() default "";
    String type() default "text";
}
