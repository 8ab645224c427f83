package app.strings;

/**
 * Stand-in for the app's hidden-string table: it decodes nothing and gives one opaque token per
 * key, the same token for the same key each time.
 */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(long key) {
        return "s" + Long.toString(key, 36);
    }
}
