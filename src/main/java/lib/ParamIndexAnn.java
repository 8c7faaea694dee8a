package lib;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the request parameter bound to a service method parameter (or the field a ClassAnnotation constant is matched with).
 */
@Documented
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamIndexAnn {
    // Must match the parameter name as sent; kept at run time so it can be read by reflection.
    String name();
}
