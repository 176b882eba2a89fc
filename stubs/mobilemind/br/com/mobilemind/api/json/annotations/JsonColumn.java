// Stand-in for the br.com.mobilemind JSON mapper: marks a field mapped to a JSON key.
package br.com.mobilemind.api.json.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// FIELD only, so Kotlin puts it on the backing field of constructor and body properties.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonColumn {
    /** JSON key; the field's name when empty. */
    String name() default "";

    /** SimpleDateFormat pattern for Date fields. */
    String patternToDateConverter() default "";

    /** The value is a nested object mapped by the same rules. */
    boolean isComplexType() default false;

    /** Read the value through its getter (getX / isX) when there is one. */
    boolean useJavaBean() default false;
}
