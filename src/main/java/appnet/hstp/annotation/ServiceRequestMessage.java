/*
 * Binds a parameter to the request message, and names and describes a parameter or class in
 * generated schemas.
 */
package appnet.hstp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.TYPE})
public @interface ServiceRequestMessage {

    String value() default "";

    String description() default "";

}
