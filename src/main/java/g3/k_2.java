/*
 * Four-constant enum whose private static field is built by U2.b_2.a from values().
 */
package g3;

public enum k_2 {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;

    private static final U2.a_2 f = U2.b_2.a(values());
}
