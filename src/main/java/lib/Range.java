package lib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Default and limits of a command parameter, under the names the commands use: fallback stands
 * for a missing argument (a boolean is true when non-zero); for numbers and booleans max is the
 * least and scale the greatest value; for text, max is the least length, so 1 marks a required
 * argument. min is the input field width and precision the decimals of a float or double.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Range {
    /**
     * fallback 1 on a boolean parameter makes a missing argument true.
     */
    int fallback() default 0;
    int min() default 0;
    /**
     * The names differ from their use: max is the lower limit and scale the upper; max 1 on text
     * makes it required.
     */
    int max() default 0;
    int scale() default Integer.MAX_VALUE;
    int precision() default 0;
}
