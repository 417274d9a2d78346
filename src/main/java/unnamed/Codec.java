package unnamed;

import android.util.Base64;

import java.io.IOException;

/**
 * Base64 text for the bytes the page and the engine exchange.
 */
public class Codec {
    public static String encode(final byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] decode(final String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
