package lib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Default and limits of a command parameter. For numbers and booleans min and max bound the value
 * and defaultValue stands for a missing argument (a boolean is true when non-zero); for text, min
 * is the least length, so 1 marks a required argument. width is the input field width and
 * precision the decimals of a float or double.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Range {
    int defaultValue() default 0;
    int min() default 0;
    int max() default Integer.MAX_VALUE;
    int width() default 0;
    int precision() default 0;
}
