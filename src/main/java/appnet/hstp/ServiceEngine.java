package appnet.hstp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the engine's named properties, read by response workers on any thread.
 */
public class ServiceEngine {

    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

}
