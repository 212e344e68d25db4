/*
 * Combines f_2 with l_2, adding one-receiver get, getDelegate and a getter accessor.
 */
package g3;

import callback.l_2;

public interface h_2 extends f_2, l_2 {
    Object get(Object receiver);

    Object getDelegate(Object receiver);

    h_2.a_2 getGetter();

    interface a_2 extends f_2.a_2, l_2 {}
}
