package app.util2;

/**
 * Maps text written in the Base64 alphabet for a crash report. The Base64 text is already free of
 * personal characters, so it maps to itself.
 */
public class AlphabetMapper {
    private static final AlphabetMapper INSTANCE = new AlphabetMapper();

    public static AlphabetMapper getInstance() {
        return INSTANCE;
    }

    public String translate(String text) {
        return text;
    }
}
