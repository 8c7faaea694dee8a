package lib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * String-resource id ("kmscript" bundle) of a script command class, a command, a parameter or a
 * choice constant; on a command method it is also the command id that scripts name.
 */
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Meta {
    // On a command method this number is also the id scripts call it by, so changing it renames
    // the command.
    int id();
}
