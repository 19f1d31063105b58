package appnet.hstp.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import appnet.hstp.annotation.ServiceRequestMessage;
import appnet.hstp.annotation.ServiceRequestSchema;
import appnet.hstp.engine.util.JSON;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServiceRequestSchemaGeneratorTest {

    public static class Item {

        @ServiceRequestSchema(required = true)
        public int number;
    }

    public void handle(@ServiceRequestMessage("Item") Item number, List<String> names) {
    }

    private static Method method(String name) {
        for (Method method : ServiceRequestSchemaGeneratorTest.class.getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new IllegalArgumentException(name);
    }

    @Test
    void describesMethodParameters() throws Exception {
        String schema = ServiceRequestSchemaGenerator.getMethodParametersSchema(method("handle"));
        assertEquals("{\"type\":\"object\",\"properties\":{"
                + "\"number\":{\"type\":\"object\",\"description\":\"Item\","
                + "\"properties\":{\"number\":{\"type\":\"integer\"}},\"required\":[\"number\"]},"
                + "\"names\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}}},"
                + "\"required\":[\"number\"]}", JSON.toJson(JSON.fromJson(schema, Map.class)));
    }

}
