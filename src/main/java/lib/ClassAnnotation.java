package lib;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A class whose public static ParamIndexAnn fields list the values a parameter may take.
 */
@Documented
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ClassAnnotation {
    // Its public static ParamIndexAnn fields are read reflectively, so RUNTIME retention is
    // required.
    Class value();
}
