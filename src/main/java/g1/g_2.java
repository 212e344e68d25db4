/*
 * Runtime-visible annotation with one required Class element, value, having no default.
 */
package g1;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface g_2 {
    Class value();
}
