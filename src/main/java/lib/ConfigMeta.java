package lib;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public abstract @interface ConfigMeta{
    /**
     * Display name; description and type default to empty text and "text".
     */
    public abstract String name();
    public abstract String description() default "";
    public abstract String type() default "text";
}
