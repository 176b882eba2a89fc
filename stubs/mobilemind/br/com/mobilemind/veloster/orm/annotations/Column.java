// Stand-in for the br.com.mobilemind veloster ORM: marks a field stored as a column (name defaults to the field's name).
package br.com.mobilemind.veloster.orm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name() default "";

    boolean nullable() default false;
}
