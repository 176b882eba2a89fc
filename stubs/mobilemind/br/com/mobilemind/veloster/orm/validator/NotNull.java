// Stand-in for the br.com.mobilemind veloster ORM: a field that must not be null when persisted or merged.
package br.com.mobilemind.veloster.orm.validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NotNull {
    String message();
}
