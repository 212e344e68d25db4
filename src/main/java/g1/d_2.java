/*
 * Runtime-visible annotation with a single Class element defaulting to z_2.class.
 */
package g1;

import f1.z_2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface d_2 {
    Class value() default z_2.class;
}
