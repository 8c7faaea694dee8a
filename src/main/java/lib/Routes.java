/*
 * Annotation on types, kept at run time and documented, that carries an array of strings, empty by
 * default.
 */
package lib;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Routes {
  String[] value() default {};
}
