/*
 * Field annotation kept at run time so that the marked fields can be found and filled by
 * reflection.
 */
package tiny.lib.misc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field set to the view of the content with this id ("R.id.name" in value or id, or an int in
 * resId). With click the screen gets the view's clicks in onClick.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectView {
    String value() default "";
    String id() default "";
    int resId() default 0;
    /**
     * Off by default, so only marked views forward their clicks.
     */
    boolean click() default false;
}
