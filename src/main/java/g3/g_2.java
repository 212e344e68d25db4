/*
 * Combines f_2 with a3.a_2 and adds a no-argument get method.
 */
package g3;

public interface g_2 extends f_2, a3.a_2 {
    Object get();
}
