// Stand-in for Firebase Realtime Database: converts between the tree (see Store) and Java values,
// with Gson, the way Firebase maps its data:
// - an object's properties come from its public getters (getX / isX give "x"), public setters and
//   public fields; private setters and fields are used too for properties a public getter names;
//   static and transient fields are skipped; the class needs a constructor without arguments.
// - writing: properties that are null are not stored; whole numbers become Long, others Double;
//   lists and arrays become maps keyed "0", "1", ...
// - reading: a map whose keys are all integers 0..n (with n below twice the number of keys) is read
//   as a list, with null where a key is missing; unknown properties are ignored.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Mapper {

    /** Firebase key order: keys that are 32-bit integers first, by number, then the rest by text. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer intA = asInt(a);
            Integer intB = asInt(b);
            if (intA != null && intB != null) {
                return intA.equals(intB) ? a.compareTo(b) : intA.compareTo(intB);
            }
            if (intA != null || intB != null) {
                return intA != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new BeanAdapterFactory()).create();

    private Mapper() {
    }

    static Object toTree(Object value) {
        return value == null ? null : fromJson(GSON.toJsonTree(value));
    }

    static <T> T toJava(Object tree, Class<T> type) {
        return tree == null ? null : GSON.fromJson(toJson(tree), type);
    }

    /** The tree as plain Java values: HashMap, ArrayList (see the list rule above) and leaves. */
    static Object toPlain(Object tree) {
        if (!(tree instanceof Map)) {
            return tree;
        }
        Map<?, ?> map = (Map<?, ?>) tree;
        int size = listSize(map);
        if (size >= 0) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                list.add(toPlain(map.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> plain = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            plain.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return plain;
    }

    static Object readFile(String jsonFile) {
        try (Reader reader = Files.newBufferedReader(Paths.get(jsonFile), StandardCharsets.UTF_8)) {
            return fromJson(JsonParser.parseReader(reader));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object fromJson(JsonElement element) {
        if (element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isString()) {
                return primitive.getAsString();
            }
            return number(primitive.getAsNumber());
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                Object value = fromJson(array.get(i));
                if (value != null) {
                    map.put(String.valueOf(i), value);
                }
            }
        } else {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                Object value = fromJson(entry.getValue());
                if (value != null) {
                    map.put(entry.getKey(), value);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static Object number(Number number) {
        String text = number.toString();
        if (text.matches("-?\\d{1,18}")) {
            return Long.parseLong(text);
        }
        double value = Double.parseDouble(text);
        if (value == Math.rint(value) && Math.abs(value) < 9.007199254740992E15) {
            return (long) value;
        }
        return value;
    }

    private static JsonElement toJson(Object tree) {
        if (tree instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) tree;
            int size = listSize(map);
            if (size >= 0) {
                JsonArray array = new JsonArray();
                for (int i = 0; i < size; i++) {
                    Object value = map.get(String.valueOf(i));
                    array.add(value == null ? JsonNull.INSTANCE : toJson(value));
                }
                return array;
            }
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                object.add((String) entry.getKey(), toJson(entry.getValue()));
            }
            return object;
        }
        if (tree instanceof String) {
            return new JsonPrimitive((String) tree);
        }
        if (tree instanceof Boolean) {
            return new JsonPrimitive((Boolean) tree);
        }
        return new JsonPrimitive((Number) tree);
    }

    /** The list length when every key is an integer 0..n with n below twice the key count, else -1. */
    private static int listSize(Map<?, ?> map) {
        int max = -1;
        for (Object key : map.keySet()) {
            Integer index = asInt((String) key);
            if (index == null || index < 0) {
                return -1;
            }
            max = Math.max(max, index);
        }
        return max < 2 * map.size() ? max + 1 : -1;
    }

    private static Integer asInt(String key) {
        if (!key.matches("0|-?[1-9]\\d{0,9}")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    /** Maps the app's own classes by their properties (anything outside java.*, android.* and Gson). */
    private static final class BeanAdapterFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            Class<? super T> raw = typeToken.getRawType();
            String name = raw.getName();
            // Arrays fall through to Gson's own handling and are stored like lists, whereas
            // Firebase refuses to serialize arrays and asks for Lists instead.
            if (raw.isPrimitive() || raw.isArray() || raw.isEnum() || name.startsWith("java.")
                    || name.startsWith("javax.") || name.startsWith("android.") || name.startsWith("com.google.gson.")) {
                return null;
            }
            return new BeanAdapter<>(gson, raw);
        }
    }

    private static final class BeanAdapter<T> extends TypeAdapter<T> {
        private final Gson gson;
        private final Class<? super T> type;
        private final Map<String, Method> getters = new LinkedHashMap<>();
        private final Map<String, Method> setters = new LinkedHashMap<>();
        private final Map<String, Field> fields = new LinkedHashMap<>();

        BeanAdapter(Gson gson, Class<? super T> type) {
            this.gson = gson;
            this.type = type;
            // Annotations such as @Exclude and @PropertyName are not read, so every public getter
            // becomes a property under its derived name, whereas Firebase skips excluded
            // properties and renames those marked with @PropertyName.
            for (Method method : type.getMethods()) {
                String property = propertyName(method.getName(), "get", "is");
                if (property != null && method.getParameterCount() == 0 && method.getReturnType() != void.class
                        && !Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class
                        && !method.isSynthetic()) {
                    // When two getters give the same property name, the first one found is kept
                    // without complaint, whereas Firebase throws a DatabaseException for
                    // conflicting getters.
                    getters.putIfAbsent(property, method);
                }
            }
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    String property = propertyName(method.getName(), "set");
                    if (property != null && method.getParameterCount() == 1 && !Modifier.isStatic(method.getModifiers())
                            && !method.isSynthetic()
                            && (Modifier.isPublic(method.getModifiers()) || getters.containsKey(property))) {
                        method.setAccessible(true);
                        setters.putIfAbsent(property, method);
                    }
                }
            }
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                            && (Modifier.isPublic(modifiers) || getters.containsKey(field.getName()))) {
                        field.setAccessible(true);
                        fields.putIfAbsent(field.getName(), field);
                    }
                }
            }
        }

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            JsonObject object = new JsonObject();
            try {
                for (Map.Entry<String, Method> getter : getters.entrySet()) {
                    Object propertyValue = getter.getValue().invoke(value);
                    if (propertyValue != null) {
                        object.add(getter.getKey(), gson.toJsonTree(propertyValue, getter.getValue().getGenericReturnType()));
                    }
                }
                for (Map.Entry<String, Field> field : fields.entrySet()) {
                    if (!getters.containsKey(field.getKey()) && Modifier.isPublic(field.getValue().getModifiers())) {
                        Object propertyValue = field.getValue().get(value);
                        if (propertyValue != null) {
                            object.add(field.getKey(), gson.toJsonTree(propertyValue, field.getValue().getGenericType()));
                        }
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new JsonIOException(e);
            }
            gson.getAdapter(JsonElement.class).write(out, object);
        }

        @Override
        @SuppressWarnings("unchecked")
        public T read(JsonReader in) throws IOException {
            JsonElement element = gson.getAdapter(JsonElement.class).read(in);
            if (element.isJsonNull()) {
                return null;
            }
            try {
                // A class without a no-argument constructor fails here with a JsonIOException
                // wrapping NoSuchMethodException, whereas Firebase throws a DatabaseException.
                Constructor<? super T> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                T object = (T) constructor.newInstance();
                for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                    Method setter = setters.get(entry.getKey());
                    Field field = fields.get(entry.getKey());
                    // A key with neither a setter nor a field is dropped silently, whereas
                    // Firebase logs a warning for it, or throws when the class is marked
                    // @ThrowOnExtraProperties.
                    if (setter != null) {
                        Object argument = gson.fromJson(entry.getValue(), setter.getGenericParameterTypes()[0]);
                        setter.invoke(object, argument);
                    } else if (field != null) {
                        field.set(object, gson.fromJson(entry.getValue(), field.getGenericType()));
                    }
                }
                return object;
            } catch (ReflectiveOperationException e) {
                throw new JsonIOException(e);
            }
        }

        private static String propertyName(String methodName, String... prefixes) {
            for (String prefix : prefixes) {
                if (methodName.startsWith(prefix) && methodName.length() > prefix.length()) {
                    char[] chars = methodName.substring(prefix.length()).toCharArray();
                    for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
                        chars[i] = Character.toLowerCase(chars[i]);
                    }
                    return new String(chars);
                }
            }
            return null;
        }
    }
}
