package text;

/**
 * Joins the parts of a message.
 */
public final class MessageBuilder {
    private MessageBuilder() {
    }

    public static String join(String first, String second) {
        return first + second;
    }
}
