/*
 * Static facade of string and character-sequence helpers with no state of its own. Every method
 * passes its arguments unchanged to a static method of the same base name in StringFunctionsImpl,
 * StringFunctionsBase, CharSequenceFunctions, TrimFunctions, BuilderFunctions, AppendFunctions or
 * KeyProvider, and returns that result. Calls can be made in any order. Argument checks, null
 * handling, index ranges and exceptions all come from those target methods.
 */
package app.text;

import callback.UnaryCallback;

import math.random.BoundedIntSource;

import ranges.IntRange;

import java.io.IOException;
import java.util.List;

public abstract class StringFunctionsKt extends CharSequenceFunctions {

    /**
     * The trailing int and Object reach splitByChars exactly as given; their meaning is decided by
     * that target.
     */
    public static List splitByChars$default(CharSequence sequence, char[] delimiters, boolean ignoreCase, int limit, int offset, Object obj) {
        return StringFunctionsImpl.splitByChars(sequence, delimiters, ignoreCase, limit, offset, obj);
    }

    /**
     * Delegates to StringFunctionsBase, while the split helpers above go to StringFunctionsImpl.
     */
    public static String replaceChar$default(String string, char oldChar, char newChar, boolean ignoreCase, int offset, Object obj) {
        return StringFunctionsBase.replaceChar(string, oldChar, newChar, ignoreCase, offset, obj);
    }

    public static List splitByStrings$default(CharSequence sequence, String[] delimiters, boolean ignoreCase, int limit, int offset, Object obj) {
        return StringFunctionsImpl.splitByStrings(sequence, delimiters, ignoreCase, limit, offset, obj);
    }

    public static String replaceString$default(String string, String oldValue, String newValue, boolean ignoreCase, int offset, Object obj) {
        return StringFunctionsBase.replaceString(string, oldValue, newValue, ignoreCase, offset, obj);
    }

    public static String replaceIgnoreCase$default(String string, String oldValue, String newValue, boolean ignoreCase, int offset, Object obj) {
        return StringFunctionsBase.replaceIgnoreCase(string, oldValue, newValue, ignoreCase, offset, obj);
    }

    public static boolean startsWithAt(String string, String prefix, int index, boolean ignoreCase) {
        return StringFunctionsBase.startsWithAt(string, prefix, index, ignoreCase);
    }

    public static boolean startsWith(String string, String prefix, boolean ignoreCase) {
        return StringFunctionsBase.startsWith(string, prefix, ignoreCase);
    }

    /**
     * Reaches the six-argument overload of StringFunctionsBase.startsWithAt, while startsWithAt
     * above uses the four-argument one.
     */
    public static boolean startsWithAt$default(String string, String prefix, int index, boolean ignoreCase, int offset, Object obj) {
        return StringFunctionsBase.startsWithAt(string, prefix, index, ignoreCase, offset, obj);
    }

    public static boolean endsWith$default(String string, String suffix, boolean ignoreCase, int offset, Object obj) {
        return StringFunctionsBase.endsWith(string, suffix, ignoreCase, offset, obj);
    }

    public static String substringBefore$default(String string, char delimiter, String missingDelimiterValue, int offset, Object obj) {
        return StringFunctionsImpl.substringBefore(string, delimiter, missingDelimiterValue, offset, obj);
    }

    public static String substringBeforeLast$default(String string, String delimiter, String missingDelimiterValue, int offset, Object obj) {
        return StringFunctionsImpl.substringBeforeLast(string, delimiter, missingDelimiterValue, offset, obj);
    }

    public static boolean contains$default(CharSequence sequence, char value, boolean ignoreCase, int offset, Object obj) {
        return StringFunctionsImpl.contains(sequence, value, ignoreCase, offset, obj);
    }

    public static String replaceAfterLast(String string, char delimiter, String replacement) {
        return StringFunctionsImpl.replaceAfterLast(string, delimiter, replacement);
    }

    /**
     * Unlike the $default-suffixed methods, containsText, substringAfter and
     * substringAfterDelimiter have no suffix but still pass the trailing int and Object through.
     */
    public static boolean containsText(CharSequence sequence, CharSequence value, boolean ignoreCase, int offset, Object obj) {
        return StringFunctionsImpl.containsText(sequence, value, ignoreCase, offset, obj);
    }

    public static String substringAfter(String string, char delimiter, String missingDelimiterValue, int offset, Object obj) {
        return StringFunctionsImpl.substringAfter(string, delimiter, missingDelimiterValue, offset, obj);
    }

    public static String substringAfterDelimiter(String string, String delimiter, String missingDelimiterValue, int offset, Object obj) {
        return StringFunctionsImpl.substringAfterDelimiter(string, delimiter, missingDelimiterValue, offset, obj);
    }

    public static String removeSurroundingText$default(String string, String prefix, String postfix, int offset, Object obj) {
        return StringFunctionsImpl.removeSurroundingText(string, prefix, postfix, offset, obj);
    }

    public static String removeSurroundingDelimiter$default(String string, String prefix, String postfix, int offset, Object obj) {
        return StringFunctionsImpl.removeSurroundingDelimiter(string, prefix, postfix, offset, obj);
    }

    /**
     * Returns a CharSequence, not a String, because it hands back whatever
     * StringFunctionsImpl.trimmed returns.
     */
    public static CharSequence trimmed(CharSequence sequence) {
        return StringFunctionsImpl.trimmed(sequence);
    }

    /**
     * The varargs chars arrive at StringFunctionsImpl.trimStartChars as one char array, which is
     * empty when no chars are passed.
     */
    public static String trimStartChars(String string, char... chars) {
        return StringFunctionsImpl.trimStartChars(string, chars);
    }

    public static String trimEndChars(String string, char... chars) {
        return StringFunctionsImpl.trimEndChars(string, chars);
    }

    public static int indexOfChar$default(CharSequence sequence, char char_, int startIndex, boolean ignoreCase, int offset, Object obj) {
        return StringFunctionsImpl.indexOfChar(sequence, char_, startIndex, ignoreCase, offset, obj);
    }

    public static int indexOfString$default(CharSequence sequence, String string, int startIndex, boolean ignoreCase, int offset, Object obj) {
        return StringFunctionsImpl.indexOfString(sequence, string, startIndex, ignoreCase, offset, obj);
    }

    public static char firstChar(CharSequence sequence) {
        return CharSequenceFunctions.firstChar(sequence);
    }

    /**
     * Any IOException raised while writing to appendable propagates to the caller unchanged.
     */
    public static void appendTo(Appendable appendable, Object value, UnaryCallback transform) throws IOException {
        AppendFunctions.appendTo(appendable, value, transform);
    }

    /**
     * The predicate is typed as BoundedIntSource and passed as is to
     * CharSequenceFunctions.firstCharWhere.
     */
    public static char firstCharWhere(CharSequence sequence, BoundedIntSource predicate) {
        return CharSequenceFunctions.firstCharWhere(sequence, predicate);
    }

    /**
     * The predicate is typed as IntRange and passed as is to
     * CharSequenceFunctions.filterStringWhere.
     */
    public static String filterStringWhere(String string, IntRange predicate) {
        return CharSequenceFunctions.filterStringWhere(string, predicate);
    }

    public static String takeLast(String string, int n) {
        return CharSequenceFunctions.takeLast(string, n);
    }

    public static int lastIndexOfChar$default(CharSequence sequence, char char_, int startIndex, boolean ignoreCase, int offset, Object obj) {
        return StringFunctionsImpl.lastIndexOfChar(sequence, char_, startIndex, ignoreCase, offset, obj);
    }

    public static int lastIndexOfString$default(CharSequence sequence, String string, int startIndex, boolean ignoreCase, int offset, Object obj) {
        return StringFunctionsImpl.lastIndexOfString(sequence, string, startIndex, ignoreCase, offset, obj);
    }

    public static String trimIndent(String string) {
        return TrimFunctions.trimIndent(string);
    }

    public static String prefixLines$default(String string, String prefix, int offset, Object obj) {
        return TrimFunctions.prefixLines(string, prefix, offset, obj);
    }

    /**
     * Returns the builder that BuilderFunctions.clearBuilder returns, so calls can be chained.
     */
    public static StringBuilder clearBuilder(StringBuilder builder) {
        return BuilderFunctions.clearBuilder(builder);
    }

    /**
     * Boxed Integer return, so callers must check for null before unboxing.
     */
    public static Integer toIntOrNull(String string) {
        return KeyProvider.toIntOrNull(string);
    }

    /**
     * padStart carries the trailing int and Object, while padEnd below takes only string, length
     * and padChar.
     */
    public static String padStart(String string, int length, char padChar, int offset, Object obj) {
        return StringFunctionsImpl.padStart(string, length, padChar, offset, obj);
    }

    /**
     * Boxed Long return, so callers must check for null before unboxing.
     */
    public static Long toLongOrNull(String string) {
        return KeyProvider.toLongOrNull(string);
    }

    public static String padEnd(String string, int length, char padChar) {
        return StringFunctionsImpl.padEnd(string, length, padChar);
    }

    public static String lowercaseText(String string) {
        return StringFunctionsBase.lowercaseText(string);
    }

    public static String charsToString(char[] chars) {
        return StringFunctionsBase.charsToString(chars);
    }

    public static String charsToStringRange(char[] chars, int fromIndex, int toIndex) {
        return StringFunctionsBase.charsToStringRange(chars, fromIndex, toIndex);
    }

    public static byte[] toBytes(String string) {
        return StringFunctionsBase.toBytes(string);
    }

    public static String removePrefix(String string, CharSequence prefix) {
        return StringFunctionsImpl.removePrefix(string, prefix);
    }

    public static String removeSuffix(String string, CharSequence suffix) {
        return StringFunctionsImpl.removeSuffix(string, suffix);
    }

    /**
     * The $default variant reaches the five-argument equalsIgnoreCase, while equalsText below
     * calls the three-argument equalsText.
     */
    public static boolean equalsIgnoreCase$default(String string, String other, boolean ignoreCase, int offset, Object obj) {
        return StringFunctionsBase.equalsIgnoreCase(string, other, ignoreCase, offset, obj);
    }

    public static boolean equalsText(String string, String other, boolean ignoreCase) {
        return StringFunctionsBase.equalsText(string, other, ignoreCase);
    }

    public static String replaceBetween$default(String string, String startDelimiter, String endDelimiter, String replacement, int offset, Object obj) {
        return StringFunctionsImpl.replaceBetween(string, startDelimiter, endDelimiter, replacement, offset, obj);
    }

    public static boolean isBlank(CharSequence sequence) {
        return StringFunctionsBase.isBlank(sequence);
    }

    /**
     * All eight arguments, including both offsets and length, go to
     * StringFunctionsBase.regionMatches without checks here.
     */
    public static boolean regionMatches(String string, int thisOffset, String other, int textOffset, int length, boolean ignoreCase, int offset, Object obj) {
        return StringFunctionsBase.regionMatches(string, thisOffset, other, textOffset, length, ignoreCase, offset, obj);
    }

    public static String substringOf(CharSequence sequence, int startIndex) {
        return StringFunctionsBase.substringOf(sequence, startIndex);
    }
}
