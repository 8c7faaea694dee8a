package lib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Default text of a String command parameter, used when the script gives none.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Fallback {
    /**
     * Read by reflection at run time, hence RUNTIME retention.
     */
    String value();
}
