/*
 * Checks the JSON Schema that ServiceRequestSchemaGenerator builds from a method's parameters. It
 * covers both the whole-method form, which returns text, and the single-parameter form, which
 * returns a map. The nested types are fixtures: Order sets or leaves out each ServiceRequestSchema
 * keyword, and Box and Node exercise generic and inherited fields. The empty describe, containers
 * and handle methods exist only for their signatures. Each test looks a method up by name, calls
 * the generator and compares JSON text, so key order is part of every expectation.
 */
package appnet.hstp.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import appnet.hstp.annotation.ServiceRequestMessage;
import appnet.hstp.annotation.ServiceRequestSchema;
import appnet.hstp.engine.util.JSON;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServiceRequestSchemaGeneratorTest {

    /**
     * Its required int field should put number into the nested schema's required list.
     */
    public static class Item {

        @ServiceRequestSchema(required = true)
        public int number;
    }

    /**
     * These class-level values are the fallback description, "Order\nof a shop", for parameters
     * whose own annotation sets neither attribute.
     */
    @ServiceRequestMessage(value = "Order", description = "of a shop")
    public static class Order {

        /**
         * Sets nearly every keyword at once, and the expected text lists them in this declaration
         * order.
         */
        @ServiceRequestSchema(required = true, id = "n", title = "Number", description = "The number", maximum = 9,
                exclusiveMaximum = true, minimum = 1, exclusiveMinimum = true, multipleOf = 0.5, readonly = true,
                defaultValue = "5")
        public int number;

        /**
         * maxLength = 0 checks that zero is written as a limit rather than taken as unset.
         */
        @ServiceRequestSchema(pattern = "[a-z]+", format = "email", enums = {"a", "b"}, minLength = 1, maxLength = 0,
                defaultValue = "x")
        public String code;

        /**
         * maxItems = 0 plays the same role for arrays as maxLength = 0 does for strings.
         */
        @ServiceRequestSchema(minItems = 1, maxItems = 0, uniqueItems = true)
        public List<String> items;

        /**
         * "many" is not a long, so the expected default stays a string.
         */
        @ServiceRequestSchema(defaultValue = "many")
        public long count;

        /**
         * A bare annotation should add nothing beyond the field's type.
         */
        @ServiceRequestSchema
        public String note;
    }

    /**
     * T has to be resolved from the use site, so Box<Integer> should describe value and the items
     * of values as integer.
     */
    public static class Box<T> {

        public T value;

        public List<T> values;
    }

    /**
     * Fixes T to BigDecimal through its superclass. The inherited fields become number, and the
     * self-typed next field is expected as a bare object with no properties.
     */
    public static class Node extends Box<BigDecimal> {

        public Node next;
    }

    /**
     * Same Order type four times: no annotation, both attributes, description only, and an empty
     * annotation.
     */
    public void describe(Order plain, @ServiceRequestMessage(value = "Foo", description = "Bar") Order both,
            @ServiceRequestMessage(description = "Bar") Order described, @ServiceRequestMessage Order empty) {
    }

    /**
     * One parameter per container shape: array, List, Map, a generic bean and a bean with a bound
     * superclass.
     */
    public void containers(String[] tags, List<Integer> ids, Map<String, Boolean> flags, Box<Integer> box,
            Node node) {
    }

    /**
     * The expected schema uses the parameter names number and names as keys. "Item" becomes
     * number's description because Item carries no class-level annotation.
     */
    public void handle(@ServiceRequestMessage("Item") Item number, List<String> names) {
    }

    /**
     * getMethods returns only public methods, so fixture methods must stay public. The first match
     * is taken, so names must not be overloaded.
     */
    private static Method method(String name) {
        for (Method method : ServiceRequestSchemaGeneratorTest.class.getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        // Fails at lookup for a misspelt name, instead of later with a null method.
        throw new IllegalArgumentException(name);
    }

    @Test
    void describesMethodParameters() throws Exception {
        String schema = ServiceRequestSchemaGenerator.getMethodParametersSchema(method("handle"));
        // Parsing into a Map and writing it back removes formatting differences but keeps key
        // order, since Jackson reads objects into insertion-ordered maps. Only number appears in
        // the top-level required list.
        assertEquals("{\"type\":\"object\",\"properties\":{"
                + "\"number\":{\"type\":\"object\",\"description\":\"Item\","
                + "\"properties\":{\"number\":{\"type\":\"integer\"}},\"required\":[\"number\"]},"
                + "\"names\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}}},"
                + "\"required\":[\"number\"]}", JSON.toJson(JSON.fromJson(schema, Map.class)));
    }

    private static String schema(String method, int index) throws Exception {
        // The single-parameter form returns a map, so it is written as JSON here to compare as
        // text.
        return JSON.toJson(ServiceRequestSchemaGenerator.getMethodParametersSchema(method(method), index));
    }

    @Test
    void mergesValueAndDescriptionOfParameterOverClass() {
        String[] descriptions = new String[4];
        for (int i = 0; i < 4; i++) {
            descriptions[i] = (String) ServiceRequestSchemaGenerator.getMethodParametersSchema(method("describe"), i)
                    .get("description");
        }
        // An annotation with neither attribute falls back to the class's pair. A description alone
        // is used on its own, without the class's value, giving "Bar" rather than "Order\nBar".
        assertEquals(List.of("Order\nof a shop", "Foo\nBar", "Bar", "Order\nof a shop"), List.of(descriptions));
    }

    @Test
    void writesConstraintsThatAreSet() throws Exception {
        // Index 0 is the unannotated Order parameter, so its fields carry only their own
        // ServiceRequestSchema keywords.
        Map<?, ?> properties = (Map<?, ?>) ServiceRequestSchemaGenerator.getMethodParametersSchema(method("describe"), 0)
                .get("properties");
        // id becomes $id, readonly becomes readOnly and defaultValue becomes default, numeric 5
        // for the int field.
        assertEquals("{\"type\":\"integer\",\"$id\":\"n\",\"title\":\"Number\",\"description\":\"The number\","
                + "\"maximum\":9,\"exclusiveMaximum\":true,\"minimum\":1,\"exclusiveMinimum\":true,"
                + "\"multipleOf\":0.5,\"readOnly\":true,\"default\":5}", JSON.toJson(properties.get("number")));
        assertEquals("{\"type\":\"string\",\"pattern\":\"[a-z]+\",\"format\":\"email\",\"enum\":[\"a\",\"b\"],"
                + "\"minLength\":1,\"maxLength\":0,\"default\":\"x\"}", JSON.toJson(properties.get("code")));
        assertEquals("{\"type\":\"array\",\"items\":{\"type\":\"string\"},\"minItems\":1,\"maxItems\":0,"
                + "\"uniqueItems\":true}", JSON.toJson(properties.get("items")));
        assertEquals("{\"type\":\"integer\",\"default\":\"many\"}", JSON.toJson(properties.get("count")));
        assertEquals("{\"type\":\"string\"}", JSON.toJson(properties.get("note")));
    }

    @Test
    void describesContainersAndGenericFields() throws Exception {
        assertEquals("{\"type\":\"array\",\"items\":{\"type\":\"string\"}}", schema("containers", 0));
        assertEquals("{\"type\":\"array\",\"items\":{\"type\":\"integer\"}}", schema("containers", 1));
        // A Map becomes an object whose additionalProperties describes the values. The String key
        // type is not written.
        assertEquals("{\"type\":\"object\",\"additionalProperties\":{\"type\":\"boolean\"}}",
                schema("containers", 2));
        assertEquals("{\"type\":\"object\",\"properties\":{\"value\":{\"type\":\"integer\"},"
                + "\"values\":{\"type\":\"array\",\"items\":{\"type\":\"integer\"}}}}", schema("containers", 3));
        // Node's own field next comes before the inherited value and values, and it is described
        // only as an object.
        assertEquals("{\"type\":\"object\",\"properties\":{\"next\":{\"type\":\"object\"},"
                + "\"value\":{\"type\":\"number\"},\"values\":{\"type\":\"array\",\"items\":{\"type\":\"number\"}}}}",
                schema("containers", 4));
    }

    @Test
    void indexOutOfRangeFails() {
        // handle has two parameters, so index 2 is past the end. The generator must report this as
        // a RuntimeException with a fixed message.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> ServiceRequestSchemaGenerator.getMethodParametersSchema(method("handle"), 2));
        assertEquals("Failed to generate schema", e.getMessage());
    }

}
