package lib;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Default value, binding kind and accepted range of a bound parameter or a setting field.
 */
@Documented
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RangeConstraint {
    /** Default value of a missing parameter. */
    double position() default 0;

    /** Negative kinds inject request context (-1 path, -2 method name, -3 access time, -4 modify time, -5 remote address, -6 host); others bind the parameter. */
    int kind() default 0;

    /** Smallest value, or shortest text, that is accepted. */
    double min() default Double.NEGATIVE_INFINITY;

    /** Largest value, or longest text, that is accepted. */
    double max() default Double.POSITIVE_INFINITY;
}
