package appnet.hstp;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * A service locator such as "hstp://shop/orders/get?id=7", parsed as a URI.
 */
public class USL {

    private final String text;
    private final URI uri;

    public USL(String text) {
        this.text = text;
        this.uri = URI.create(text);
    }

    /**
     * The decoded path.
     */
    public String getPath() {
        return uri.getPath();
    }

    /**
     * The first decoded value of the query parameter, or null.
     */
    public String getParameter(String name) {
        String query = uri.getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8).equals(name)) {
                    return nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return text;
    }

}
