package lib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the constants interface whose int fields are the values a parameter accepts.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Choice {
    /**
     * Read by reflection at run time, which the RUNTIME retention allows.
     */
    Class type();
}
