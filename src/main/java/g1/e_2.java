/*
 * Runtime-visible annotation whose two strings default to "build" and "with". Nested a_2 holds
 * them in a and b and can be built from an annotation instance or directly.
 */
package g1;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface e_2 {
    String buildMethodName() default "build";

    String withPrefix() default "with";

    class a_2 {
        public final String a;
        public final String b;

        public a_2(e_2 annotation) {
            this(annotation.buildMethodName(), annotation.withPrefix());
        }

        public a_2(String buildMethodName, String withPrefix) {
            a = buildMethodName;
            this.b = withPrefix;
        }
    }
}
