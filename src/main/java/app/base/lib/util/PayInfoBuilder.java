package app.base.lib.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PayInfoBuilder {

    /**
     * The pass-back JSON of an order, URL-encoded as the order request carries it.
     */
    public static String build(String json) {
        try {
            return URLEncoder.encode(json, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
