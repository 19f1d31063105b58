/*
 * Builds JSON Schema maps from Java reflection types, describing a method's parameters either as
 * one pretty-printed object schema keyed by parameter name, or one parameter at a time as a map.
 * Each type becomes a Jackson JavaType and goes through a dispatch that picks a simple, array,
 * collection, map or object schema, recursing into element, value and field types. Object schemas
 * list public instance fields across the class hierarchy, resolve the container's generic bindings
 * into field types, and apply per-field annotation constraints. A thread-local set of the types
 * being described stops self-referencing types from recursing without end.
 */
package appnet.hstp.engine;

import appnet.hstp.annotation.ServiceRequestMessage;
import appnet.hstp.annotation.ServiceRequestSchema;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class ServiceRequestSchemaGenerator {

    /**
     * One shared mapper both builds JavaTypes through its type factory and writes the finished
     * schema as JSON.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /** Object types being described on this thread, so that one is not described inside itself. */
    private static final ThreadLocal<Set<JavaType>> describing = ThreadLocal.withInitial(HashSet::new);

    /**
     * Returns the schema as a pretty-printed JSON string; any failure, including one from
     * serialization, comes back wrapped in a RuntimeException.
     */
    public static String getMethodParametersSchema(final Method method) {
        try {
            Map<String, Object> schemaMap = new LinkedHashMap<>();
            schemaMap.put("type", "object");
            Map<String, Object> properties = new LinkedHashMap<>();
            List<String> required = new ArrayList<>();

            // Each parameter becomes a property named as reflection reports it, kept in
            // declaration order because the maps are LinkedHashMaps.
            for (Parameter param : method.getParameters()) {
                String description = null;
                ServiceRequestMessage messageAnnotation = param.getAnnotation(ServiceRequestMessage.class);
                if (messageAnnotation != null) {
                    String value = messageAnnotation.value().trim();
                    description = messageAnnotation.description().trim();
                    // Joins the trimmed value and description with a newline: value "Order" and
                    // description "Details" give the two on separate lines, an empty value leaves
                    // just the description, and when both are empty the description becomes null
                    // so none is set.
                    description = (!value.isEmpty() ? value + (!description.isEmpty() ? '\n' + description : "") : description);
                    if (description.isEmpty()) {
                        description = null;
                    }
                }
                String paramName = param.getName();
                // The description only reaches object schemas; simple, array, collection and map
                // schemas are built without it.
                Map<String, Object> paramSchema = generateSchemaForType(param.getParameterizedType(), description);
                properties.put(paramName, paramSchema);

                // The required check looks on the parameter's own type for a field named like the
                // parameter and uses that field's ServiceRequestSchema required flag; with no such
                // field the parameter is not required.
                if (isFieldRequired(param.getType(), paramName)) {
                    required.add(paramName);
                }
            }

            schemaMap.put("properties", properties);
            // The required key is left out entirely when no parameter qualifies, rather than
            // written as an empty list.
            if (!required.isEmpty()) {
                schemaMap.put("required", required);
            }

            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(schemaMap);
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate schema", e);
        }
    }

    /**
     * Describes only the parameter at the given position and returns the schema map itself; an
     * index outside the parameter array raises an exception that surfaces wrapped in a
     * RuntimeException.
     */
    public static Map<String, Object> getMethodParametersSchema(final Method method, final int index) {
        try {
            Parameter[] parameters = method.getParameters();
            Parameter param = parameters[index];

            String description = null;
            ServiceRequestMessage messageAnnotation = param.getAnnotation(ServiceRequestMessage.class);
            if (messageAnnotation != null) {
                String value = messageAnnotation.value().trim();
                description = messageAnnotation.description().trim();
                description = (!value.isEmpty() ? value + (!description.isEmpty() ? '\n' + description : "") : description);
                if (description.isEmpty()) {
                    description = null;
                }
            }

            return generateSchemaForType(param.getParameterizedType(), description);
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate schema", e);
        }
    }

    // Generate schema for any Java type using Jackson's JavaType
    private static Map<String, Object> generateSchemaForType(Type type, String description) {
        try {
            // If Jackson cannot build a JavaType, or the schema walk throws, the result falls back
            // to a bare object schema instead of failing.
            JavaType javaType = mapper.getTypeFactory().constructType(type);
            return generateSchemaForJavaType(javaType, description);
        } catch (Exception e) {
            return Collections.singletonMap("type", "object");
        }
    }

    // Generate schema for a JavaType
    private static Map<String, Object> generateSchemaForJavaType(JavaType javaType, String description) {
        // Order matters: primitives and simple types are caught first, so a Number subclass such
        // as BigDecimal becomes a scalar even though it is a class with fields. Arrays,
        // collections and maps come next, and everything else is described as an object.
        if (javaType.isPrimitive() || isSimpleType(javaType.getRawClass())) {
            return generateSimpleTypeSchema(javaType.getRawClass());
        }

        if (javaType.isArrayType()) {
            return generateArraySchema(javaType);
        }

        // Handle specific collection types
        if (javaType.isCollectionLikeType()) {
            return generateCollectionSchema(javaType);
        }

        // Handle specific map types
        if (javaType.isMapLikeType()) {
            return generateMapSchema(javaType);
        }

        return generateObjectSchema(javaType, description);
    }

    private static Map<String, Object> generateSimpleTypeSchema(Class<?> clazz) {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", getJsonType(clazz));
        return schema;
    }

    private static Map<String, Object> generateArraySchema(JavaType javaType) {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "array");
        // The component type's schema becomes items; for int[] this gives items of type integer.
        schema.put("items", generateSchemaForJavaType(javaType.getContentType(), null));
        return schema;
    }

    private static Map<String, Object> generateCollectionSchema(JavaType javaType) {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "array");
        // Collection-like types, such as List<String>, are described like arrays, with the element
        // type as items.
        schema.put("items", generateSchemaForJavaType(javaType.getContentType(), null));
        return schema;
    }

    private static Map<String, Object> generateMapSchema(JavaType javaType) {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        // Only the map's value type is described, because JSON object keys are always strings; a
        // Map<String, Long> gives additionalProperties of type integer.
        schema.put("additionalProperties", generateSchemaForJavaType(javaType.getContentType(), null));
        return schema;
    }

    private static Map<String, Object> generateObjectSchema(JavaType javaType, String paramDescription) {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");

        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();

        Class<?> clazz = javaType.getRawClass();

        // A type that refers to itself, such as a tree or linked node, is not described again
        // inside itself: the inner one stays a bare object.
        if (!describing.get().add(javaType)) {
            // This return comes before the try, so the finally below does not run and the outer
            // description of this same type stays in the set.
            return schema;
        }
        try {
            // Fields come from the raw class and its superclasses, but their types are resolved
            // against the full generic type, so Page<String> and Page<Integer> give different
            // field schemas.
            for (Field field : getAllFields(clazz)) {
                try {
                    String fieldName = field.getName();

                    // Generate schema for the field type with generics resolved against the container
                    JavaType fieldType = mapper.getTypeFactory().constructType(getActualFieldType(field, javaType));

                    // Field schemas get no parameter description, so a nested object falls back to
                    // its class-level ServiceRequestMessage text. The field annotation is applied
                    // after this, so its description and other keys override what the type walk
                    // produced.
                    Map<String, Object> fieldSchema = generateSchemaForJavaType(fieldType, null);

                    // Process ServiceRequestSchema annotation if present
                    processServiceRequestSchemaAnnotation(field, fieldSchema);

                    // Properties keep the order of getAllFields: the class's own fields first,
                    // then each superclass's in turn.
                    properties.put(fieldName, fieldSchema);

                    // Check if field is required
                    if (isFieldRequired(field)) {
                        required.add(fieldName);
                    }
                } catch (Exception e) {
                    // just skip from properties
                }
            }
        } finally {
            // Removing the type in finally, even when a field throws, lets a later sibling field
            // of the same type be described in full; only nesting a type inside itself is cut off.
            describing.get().remove(javaType);
        }

        // A parameter description takes precedence over the class's ServiceRequestMessage
        // annotation. The class text is joined the same way, value then description on the next
        // line, and is omitted when both are blank.
        if (paramDescription != null) {
            schema.put("description", paramDescription);
        } else if (clazz.isAnnotationPresent(ServiceRequestMessage.class)) {
            String value = clazz.getAnnotation(ServiceRequestMessage.class).value().trim();
            String description = clazz.getAnnotation(ServiceRequestMessage.class).description().trim();
            description = (!value.isEmpty() ? value + (!description.isEmpty() ? '\n' + description : "") : description);
            if (!description.isEmpty()) {
                schema.put("description", description);
            }
        }

        // Object schemas always carry properties, even when it is empty, for example for a class
        // with no public instance fields.
        schema.put("properties", properties);
        if (!required.isEmpty()) {
            schema.put("required", required);
        }

        return schema;
    }

    /**
     * Copies the field's ServiceRequestSchema settings into its schema under JSON Schema keyword
     * names. Each setting is copied only when it differs from the value the code treats as unset:
     * an empty string, an empty enum list, a false flag, or one of the sentinel numbers compared
     * below.
     */
    private static void processServiceRequestSchemaAnnotation(Field field, Map<String, Object> schema) {
        if (field.isAnnotationPresent(ServiceRequestSchema.class)) {
            ServiceRequestSchema annotation = field.getAnnotation(ServiceRequestSchema.class);

            if (!annotation.id().isEmpty()) {
                schema.put("$id", annotation.id());
            }

            if (!annotation.title().isEmpty()) {
                schema.put("title", annotation.title());
            }

            if (!annotation.description().isEmpty()) {
                schema.put("description", annotation.description());
            }

            // Long.MIN_VALUE marks an unset maximum, so any other value, including zero, is
            // written.
            if (annotation.maximum() != Long.MIN_VALUE) {
                schema.put("maximum", annotation.maximum());
            }

            if (annotation.exclusiveMaximum()) {
                schema.put("exclusiveMaximum", true);
            }

            // Integer.MAX_VALUE marks an unset minimum here.
            if (annotation.minimum() != Integer.MAX_VALUE) {
                schema.put("minimum", annotation.minimum());
            }

            if (annotation.exclusiveMinimum()) {
                schema.put("exclusiveMinimum", true);
            }

            if (!annotation.pattern().isEmpty()) {
                schema.put("pattern", annotation.pattern());
            }

            if (!annotation.format().isEmpty()) {
                schema.put("format", annotation.format());
            }

            if (annotation.enums().length > 0) {
                schema.put("enum", Arrays.asList(annotation.enums()));
            }

            if (annotation.minItems() > 0) {
                schema.put("minItems", annotation.minItems());
            }

            // A maxItems of zero is still written; only a negative value leaves it out, and
            // maxLength below follows the same rule.
            if (annotation.maxItems() >= 0) {
                schema.put("maxItems", annotation.maxItems());
            }

            if (annotation.uniqueItems()) {
                schema.put("uniqueItems", true);
            }

            if (annotation.multipleOf() > 0) {
                schema.put("multipleOf", annotation.multipleOf());
            }

            if (annotation.minLength() > 0) {
                schema.put("minLength", annotation.minLength());
            }

            if (annotation.maxLength() >= 0) {
                schema.put("maxLength", annotation.maxLength());
            }

            if (annotation.readonly()) {
                schema.put("readOnly", true);
            }

            // The default is converted to the field's declared raw type, so an int field with
            // default "42" gets the number 42 rather than the string.
            if (!annotation.defaultValue().isEmpty()) {
                schema.put("default", parseDefaultValue(field.getType(), annotation.defaultValue()));
            }
        }
    }

    /**
     * Handles String and the boxed and primitive forms of int, long, double, float and boolean.
     * Any other type, or a string that fails to parse such as "abc" for an int field, is returned
     * unchanged as text. Boolean parsing never fails: anything but a case-insensitive "true" gives
     * false.
     */
    private static Object parseDefaultValue(Class<?> fieldType, String defaultValue) {
        try {
            if (fieldType == String.class) {
                return defaultValue;
            } else if (fieldType == Integer.class || fieldType == int.class) {
                return Integer.parseInt(defaultValue);
            } else if (fieldType == Long.class || fieldType == long.class) {
                return Long.parseLong(defaultValue);
            } else if (fieldType == Double.class || fieldType == double.class) {
                return Double.parseDouble(defaultValue);
            } else if (fieldType == Float.class || fieldType == float.class) {
                return Float.parseFloat(defaultValue);
            } else if (fieldType == Boolean.class || fieldType == boolean.class) {
                return Boolean.parseBoolean(defaultValue);
            }
        } catch (Exception e) {
            // Return as string if parsing fails
        }

        return defaultValue;
    }

    /**
     * A field is required only when it carries ServiceRequestSchema with required set; fields
     * without the annotation are optional.
     */
    private static boolean isFieldRequired(Field field) {
        if (field.isAnnotationPresent(ServiceRequestSchema.class)) {
            return field.getAnnotation(ServiceRequestSchema.class).required();
        }
        return false;
    }

    private static boolean isFieldRequired(Class<?> clazz, String fieldName) {
        try {
            // getDeclaredField looks only at the class itself, so a matching field inherited from
            // a superclass is not found and counts as not required.
            Field field = clazz.getDeclaredField(fieldName);
            return isFieldRequired(field);
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    // Get the actual field type including resolved generic types
    private static Type getActualFieldType(Field field, JavaType containerType) {
        Type fieldType = field.getGenericType();
        // The container seen as the declaring class, which may be a superclass that the
        // container binds with arguments of its own.
        containerType = containerType.findSuperType(field.getDeclaringClass());

        // If it's a TypeVariable (like T), try to resolve it
        if (fieldType instanceof TypeVariable<?> tv) {
            // Look up the variable among the declaring class's type parameters
            Class<?> declaringClass = field.getDeclaringClass();
            // The index is the variable's position among the declaring class's type parameters,
            // looked up in the bindings that the container gives them. Out-of-range variables are
            // returned unresolved.
            int index = Arrays.asList(declaringClass.getTypeParameters()).indexOf(tv);
            // Example: for a field declared as T in Box<T> and a container of Box<String>, T is at
            // index 0, the container has one binding, and String is returned.
            if (index >= 0 && index < containerType.getBindings().size()) {
                return containerType.getBindings().getBoundType(index);
            }
        }

        // If it's a ParameterizedType, we might need to resolve its type arguments
        if (fieldType instanceof ParameterizedType pt) {
            // Only the direct type arguments are examined, so List<T> becomes List<String> for a
            // Box<String> container, while a variable nested deeper, as in List<Map<String, T>>,
            // is passed on unresolved.
            if (pt.getRawType() instanceof Class<?> rawClass) {
                // Check if we need to resolve any of its type arguments
                Type[] actualTypeArguments = pt.getActualTypeArguments();
                Type[] resolvedTypeArguments = new Type[actualTypeArguments.length];

                for (int i = 0; i < actualTypeArguments.length; i++) {
                    if (actualTypeArguments[i] instanceof TypeVariable<?> tv) {
                        // Try to resolve this type variable
                        Class<?> declaringClass = field.getDeclaringClass();
                        int index = Arrays.asList(declaringClass.getTypeParameters()).indexOf(tv);
                        if (index >= 0 && index < containerType.getBindings().size()) {
                            resolvedTypeArguments[i] = containerType.getBindings().getBoundType(index);
                        } else {
                            resolvedTypeArguments[i] = actualTypeArguments[i];
                        }
                    } else {
                        resolvedTypeArguments[i] = actualTypeArguments[i];
                    }
                }

                // The rebuilt type keeps the raw class and owner but carries the resolved
                // arguments, so Jackson's constructType can turn it into a concrete JavaType.
                return new ParameterizedTypeImpl(rawClass, resolvedTypeArguments, pt.getOwnerType());
            }
        }

        // Plain classes, wildcards, array types and unresolved variables come back unchanged for
        // Jackson to interpret.
        return fieldType;
    }

    private static List<Field> getAllFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        // Walks up to but not including Object, adding each class's public instance fields;
        // private, protected and static fields never appear in the schema.
        while (clazz != null && clazz != Object.class) {
            fields.addAll(Arrays.stream(clazz.getDeclaredFields())
                    .filter(ServiceRequestSchemaGenerator::isPublicNonStatic)
                    .collect(Collectors.toList()));
            clazz = clazz.getSuperclass();
        }
        return fields;
    }

    private static boolean isPublicNonStatic(Field field) {
        int modifiers = field.getModifiers();
        return Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers);
    }

    /**
     * Any Number subclass counts as simple; getJsonType gives the unlisted ones "number".
     */
    private static boolean isSimpleType(Class<?> clazz) {
        // The primitive check also covers char, byte and boolean, which getJsonType maps to
        // string, string and boolean.
        return clazz.isPrimitive()
                || Number.class.isAssignableFrom(clazz)
                || clazz == String.class
                || clazz == Boolean.class
                || clazz == Character.class
                || clazz == Byte.class;
    }

    private static String getJsonType(Class<?> clazz) {
        // Character and Byte map to string, so a byte value is described as text rather than as a
        // number.
        if (clazz == String.class || clazz == Character.class || clazz == Byte.class
                || clazz == char.class || clazz == byte.class) {
            return "string";
        } else if (clazz == Integer.class || clazz == int.class
                || clazz == Long.class || clazz == long.class
                || clazz == Short.class || clazz == short.class
                || clazz == BigInteger.class || clazz == AtomicInteger.class || clazz == AtomicLong.class) {
            // BigInteger and the atomic integer classes must be listed here, before the Number
            // fallback below, or they would come out as number.
            return "integer";
        } else if (clazz == Double.class || clazz == double.class
                || clazz == Float.class || clazz == float.class
                || Number.class.isAssignableFrom(clazz)) {
            return "number";
        } else if (clazz == Boolean.class || clazz == boolean.class) {
            return "boolean";
        }
        // Within this class this is reached only for void, which isSimpleType accepts as a
        // primitive.
        return "object"; // Default for complex types
    }

    /**
     * Minimal ParameterizedType that hands Jackson a field type whose type variables have been
     * replaced by the container's bindings.
     */
    private static class ParameterizedTypeImpl implements ParameterizedType {
        private final Class<?> rawType;
        private final Type[] actualTypeArguments;
        private final Type ownerType;

        public ParameterizedTypeImpl(Class<?> rawType, Type[] actualTypeArguments, Type ownerType) {
            this.rawType = rawType;
            this.actualTypeArguments = actualTypeArguments;
            this.ownerType = ownerType;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return actualTypeArguments;
        }

        @Override
        public Type getRawType() {
            return rawType;
        }

        @Override
        public Type getOwnerType() {
            return ownerType;
        }
    }

}
