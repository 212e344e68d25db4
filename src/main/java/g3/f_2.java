/*
 * Extends b_2 with isConst and isLateinit; its nested a_2 extends e_2.
 */
package g3;

public interface f_2 extends b_2 {
    boolean isConst();

    boolean isLateinit();

    interface a_2 extends e_2 {}
}
