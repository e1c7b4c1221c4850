/*
 * ensureTable issues CREATE INDEX IF NOT EXISTS under this name, over the fields joined by commas.
 */
package tiny.lib.sorm.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One index over the listed columns, in order.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Index {
	String name();

	IndexField[] fields();
}
