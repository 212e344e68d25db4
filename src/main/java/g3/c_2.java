/*
 * Interface combining d_2 and a_2, adding two String getters and an Object predicate.
 */
package g3;

public interface c_2 extends d_2, a_2 {
    String a();

    String b();

    boolean c(Object value);
}
