/*
 * Gives per-field JSON Schema constraints to ServiceRequestSchemaGenerator. The tests expect each
 * set keyword written under its schema name, such as $id, readOnly, enum or default.
 */
package appnet.hstp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * JSON Schema keywords of a field. Each default means "not set" and leaves its keyword out.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ServiceRequestSchema {

    String id() default "";

    String title() default "";

    String description() default "";

    long maximum() default Long.MIN_VALUE;

    boolean exclusiveMaximum() default false;

    int minimum() default Integer.MAX_VALUE;

    boolean exclusiveMinimum() default false;

    String pattern() default "";

    String format() default "";

    String[] enums() default {};

    int minItems() default 0;

    int maxItems() default -1;

    boolean uniqueItems() default false;

    double multipleOf() default 0;

    int minLength() default 0;

    /**
     * -1 leaves maxLength out, but 0 is a real limit and is written, as the tests expect.
     */
    int maxLength() default -1;

    boolean readonly() default false;

    /**
     * The tests expect "5" on an int field to become the number 5, while "many" on a long stays
     * text.
     */
    String defaultValue() default "";

    boolean required() default false;

}
