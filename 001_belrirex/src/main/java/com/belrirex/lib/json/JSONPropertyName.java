package com.belrirex.lib.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If a getter for a bean that is going to be transformed into a {@link JSONObject} has this annotation then the
 * annotation's value will be used as the name of the property instead of the method's name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface JSONPropertyName {
    /**
     * @return The name of the property
     */
    String value();
}
