/*
 * The name is pasted as is into the index's column list.
 */
package tiny.lib.sorm.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A column of an index.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface IndexField {
	String name();
}
