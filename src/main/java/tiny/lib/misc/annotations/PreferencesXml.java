/*
 * Type annotation kept at run time and inherited, so BaseSimpleActivity's getClass().getAnnotation
 * also finds it when only a superclass of the screen declares it.
 */
package tiny.lib.misc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The preference XML of a preference screen ("R.xml.name" in xml, or an int in resId) and the
 * name of the shared preferences it stores into (sharedPreferences or storeName).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface PreferencesXml {
    String xml() default "";
    int resId() default 0;
    /**
     * BaseSimpleActivity joins this with storeName into one name.
     */
    String sharedPreferences() default "";
    String storeName() default "";
}
