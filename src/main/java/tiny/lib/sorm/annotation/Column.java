package tiny.lib.sorm.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import tiny.lib.sorm.ColumnType;
import tiny.lib.sorm.DefaultColumnType;

/**
 * Marks field in model class to persist as column in table.
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

	/**
	 * Signifies that this column is part of primary key.
	 */
	boolean primaryKey() default false;

	/**
	 * Determines if this column should be saved to DB.
	 */
	boolean persistent() default true;

	/**
	 * Overrides name of field in table.
	 */
	String columnName() default "";

	/**
	 * Marks this column as read only (will allow reading, but not insert or update).
	 */
	boolean readOnly() default false;

	/**
	 * Forces column type to one of supported types.
	 */
	Class<? extends ColumnType> type() default DefaultColumnType.class;

	/**
	 * SQL default of the column; empty for none.
	 */
	String defaultValue() default "";
}
