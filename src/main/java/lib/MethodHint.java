package lib;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodHint {
	
	int group() default 0;
	int order() default 0;
	int index() default -1;

	/** Permission bit the caller's session must hold; negative means open to all. */
	int permission() default -1;
	/** Cache max-age in seconds; -1 uses DefaultMaxAgeSeconds, 0 forbids caching. */
	int maxAge() default -1;
	/** Low nibble: gzip level; bit 0xf0: buffer the body so Content-Length is known. */
	int compression() default 0;
	
}
