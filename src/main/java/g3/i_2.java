/*
 * Combines f_2 with p_2, adding a two-argument get and getter accessor.
 */
package g3;

import callback.p_2;

public interface i_2 extends f_2, p_2 {
    Object get(Object first, Object second);

    i_2.a_2 getGetter();

    interface a_2 extends f_2.a_2, p_2 {}
}
