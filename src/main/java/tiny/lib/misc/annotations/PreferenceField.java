/*
 * Field annotation kept at run time; BaseSimpleActivity reads it on the fields of the screen class
 * and its superclasses after the preference XML is loaded.
 */
package tiny.lib.misc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field set to the preference whose key is the string "R.string.name" (key) or the string id
 * resId. The flags hand its clicks and changes to the screen.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PreferenceField {
    String key() default "";
    int resId() default 0;
    boolean clickListener() default false;
    boolean changeListener() default false;
}
