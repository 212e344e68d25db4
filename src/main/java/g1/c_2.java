/*
 * Runtime-visible annotation whose nine elements each name a Class; as, builder, contentAs and
 * keyAs default to Void.class, and the others default to nested a_2 classes of other types.
 */
package g1;

import f1.l_2;
import f1.q_2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface c_2 {
    Class as() default Void.class;

    Class builder() default Void.class;

    Class contentAs() default Void.class;

    Class contentConverter() default y1.j_2.a_2.class;

    Class contentUsing() default l_2.a_2.class;

    Class converter() default y1.j_2.a_2.class;

    Class keyAs() default Void.class;

    Class keyUsing() default q_2.a_2.class;

    Class using() default l_2.a_2.class;
}
