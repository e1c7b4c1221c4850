/*
 * Class annotation kept at run time so the layout can be read by reflection; because it is
 * inherited, a subclass without its own annotation uses its superclass's layout.
 */
package tiny.lib.misc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The layout of a screen or fragment. value, layout and id name it as "R.layout.name", found by
 * name at run time; resId gives it as an int.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface InjectLayout {
    String value() default "";
    String layout() default "";
    String id() default "";
    int resId() default 0;
}
