/*
 * Static entry points that forward radix checks and whitespace tests unchanged to CharChecks.
 */
package app.text;

public abstract class CharFunctionsKt extends CharFunctions {

    public static int checkRadix(int radix) {
        return CharChecks.checkRadix(radix);
    }

    public static boolean isWhitespace(char char_) {
        return CharChecks.isWhitespace(char_);
    }
}
