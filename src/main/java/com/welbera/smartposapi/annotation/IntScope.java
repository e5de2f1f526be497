/*
 * Meta-annotation carrying an int array and a boolean flag; retained in class files, not readable
 * by runtime reflection.
 */
package com.welbera.smartposapi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.ANNOTATION_TYPE})
public @interface IntScope {
   int[] value() default {};

   boolean flag() default false;
}
