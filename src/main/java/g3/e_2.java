/*
 * Interface adding five boolean queries to b_2, redeclaring the inherited isSuspend.
 */
package g3;

public interface e_2 extends b_2, O2.c_2 {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    @Override
    boolean isSuspend();
}
