package keys;

/**
 * Builds map keys such as "id:12".
 */
public final class KeyFormatter {
    private KeyFormatter() {
    }

    public static String format(int id, String prefix) {
        return prefix + id;
    }
}
