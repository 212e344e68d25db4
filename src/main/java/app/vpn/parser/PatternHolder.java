package app.vpn.parser;

import java.util.regex.Pattern;

/**
 * A regular expression compiled once.
 */
public class PatternHolder {
    public final Pattern pattern;

    public PatternHolder(String regex) {
        this.pattern = Pattern.compile(regex);
    }
}
