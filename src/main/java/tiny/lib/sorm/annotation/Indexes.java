/*
 * Read at run time from the model class; each Index becomes one CREATE INDEX statement after the
 * class's table is created.
 */
package tiny.lib.sorm.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indexes created together with the table of a model class.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Indexes {
	Index[] value();
}
