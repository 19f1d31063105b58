package appnet.hstp;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered name/value pairs; a name may repeat.
 */
public class ServiceHeaders {

    private final List<String[]> headers = new ArrayList<>();

    public void addHeader(String name, String value) {
        headers.add(new String[] {name, value});
    }

    /**
     * The first value of the name, or null.
     */
    public String getHeader(String name) {
        for (String[] header : headers) {
            if (header[0].equals(name)) {
                return header[1];
            }
        }
        return null;
    }

    /**
     * Every pair of the name, in order.
     */
    public ServiceHeaders getHeaders(String name) {
        ServiceHeaders result = new ServiceHeaders();
        for (String[] header : headers) {
            if (header[0].equals(name)) {
                result.addHeader(header[0], header[1]);
            }
        }
        return result;
    }

}
