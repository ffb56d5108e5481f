package lu.bribevan.validator.lang.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import lu.bribevan.validator.log.CNSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked,ConstantConditions")
public final class JSONUtil {

    /**
     * Declared fields per class, guarded by synchronizing on the map; inherited fields are not
     * part of getDeclaredFields and are therefore never mapped.
     */
    private static final HashMap<Class<?>, Field[]> fieldCache = new HashMap<>();

    private JSONUtil() {}

    /**
     * Fields marked with this are skipped in both directions.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface JSONIgnore {

    }

    private static Field[] getCachedFields(Class<?> cls) {
        synchronized (fieldCache) {
            Field[] fields = fieldCache.get(cls);
            if (fields == null) {
                fields = cls.getDeclaredFields();
                fieldCache.put(cls, fields);
            }
            return fields;
        }
    }

    private static Object createObject(Class<?> cls)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // Only a public no-argument constructor is found; any other type fails with
        // NoSuchMethodException, which the caller logs.
        final Constructor<?> constructor = cls.getConstructor();
        if (!constructor.isAccessible()) {
            constructor.setAccessible(true);
        }
        return constructor.newInstance();
    }

    /**
     * Maps one object level; nested objects are queued instead of recursed into.
     */
    private static void mapJSONtoObjectEntry(Map.Entry<JSONObject, Object> entry,
                                             LinkedList<Map.Entry<JSONObject, Object>> objectQueue,
                                             ObjectConverter ... objectConverters)
            throws IllegalAccessException, NoSuchMethodException, InstantiationException, InvocationTargetException {
        final JSONObject jso = entry.getKey();
        final Object obj = entry.getValue();
        for(Field field : getCachedFields(obj.getClass())) {
            if(!field.isAccessible()) {
                field.setAccessible(true);
            }
            if (!field.isAnnotationPresent(JSONIgnore.class)) {
                final Object o;
                // opt returns null for an absent key, so a missing key leaves the field unchanged,
                // while JSON null sets it to null (a primitive field, which can't hold null, keeps
                // its value).
                if ((o = jso.opt(field.getName())) != null) {
                    if (JSONObject.NULL.equals(o)) {
                        if (!field.getType().isPrimitive()) {
                            field.set(obj, null);
                        }
                    } else {
                        final ObjectConverter converter;
                        // Converters are tried first, in array order, and the first one accepting
                        // the pair wins.
                        if((converter = CollectionsUtil.find(
                                objectConverters, c -> c.canConvert(o.getClass(), field.getType()))) != null) {
                            field.set(obj, converter.convert(o, field.getType()));
                        } else if (o instanceof JSONObject) {
                            // The new instance is assigned now and filled later, when its queue
                            // entry is processed.
                            final Object field_obj = createObject(field.getType());
                            field.set(obj, field_obj);
                            objectQueue.add(new AbstractMap.SimpleEntry<>((JSONObject) o, field_obj));
                        } else if (field.getType().isArray()) {
                            if (o instanceof JSONArray) {
                                final JSONArray jsa = (JSONArray) o;
                                ObjectConverter arrayConverter;
                                // The lookup passes the JSONArray class and the component type;
                                // the chosen converter then receives each element in turn.
                                if ((arrayConverter = CollectionsUtil.find(
                                        objectConverters, c -> c.canConvert(o.getClass(), field.getType().getComponentType()))) != null) {
                                    final Object array = Array.newInstance(field.getType().getComponentType(), jsa.length());
                                    field.set(obj, array);
                                    for (int i = 0; i < jsa.length(); i++) {
                                        Array.set(array, i, arrayConverter.convert(jsa.opt(i), field.getType().getComponentType()));
                                    }
                                } else {
                                    // Only the first element decides; an empty array or one of
                                    // plain values without a converter becomes a zero-length
                                    // array.
                                    if (jsa.length() > 0 && jsa.opt(0) instanceof JSONObject) {
                                        final Object array = Array.newInstance(field.getType().getComponentType(), jsa.length());
                                        field.set(obj, array);
                                        for (int i = 0;i < jsa.length();i++) {
                                            final Object array_obj =
                                                    createObject(field.getType().getComponentType());
                                            Array.set(array, i, array_obj);
                                            objectQueue.add(new AbstractMap.SimpleEntry<>(jsa.optJSONObject(i), array_obj));
                                        }
                                    } else {
                                        field.set(obj, Array.newInstance(field.getType().getComponentType(), 0));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves a JSONObject and fill its data into a given object. All fields in the given object
     * should match a field in the JSONObject, if not, no exception will be thrown but the
     * specific field won't be filled
     * @param jso The JSONObject to resolve
     * @param obj An already instantiated object which needs to be filled with the data encoded
     *            in the JSONObject
     * @param <T> The type the given object is
     * @return The new filled object of type <T>
     * @see JSONObject
     */
    public static <T> T mapJSONObject(JSONObject jso, T obj, ObjectConverter ... objectConverters) {
        /*
        Map the given jso entry to the given object
        Later all classes will be fetched and examined to map the lower levels accordingly
         */
        final LinkedList<Map.Entry<JSONObject, Object>> objectQueue =
                new LinkedList<>(Collections.singletonList(
                        new AbstractMap.SimpleEntry<>(jso, obj)));
        // The queue keeps the call depth constant; a failing entry is logged and the rest still
        // run, so the object may come back partly filled.
        while (!objectQueue.isEmpty()) {
            try {
                mapJSONtoObjectEntry(objectQueue.removeFirst(), objectQueue, objectConverters);
            } catch (IllegalAccessException | NoSuchMethodException | InstantiationException | InvocationTargetException e) {
                CNSLog.w(e);
            }
        }
        // Returns the same instance that was passed in.
        return obj;
    }

    private static void mapObjectToJSONObjectEntry(Map.Entry<Object, JSONObject> entry,
                                                   LinkedList<Map.Entry<Object, JSONObject>> objectQueue,
                                                   ObjectConverter ... objectConverters) throws IllegalAccessException, JSONException {
        final JSONObject jso = entry.getValue();
        final Object obj = entry.getKey();
        for (Field field : getCachedFields(obj.getClass())) {
            if(!field.isAccessible()) {
                field.setAccessible(true);
            }
            if (!field.isAnnotationPresent(JSONIgnore.class)) {
                // putOpt skips a null value, so null simple fields are left out.
                if (PrimitiveObjectConverter.isSimpleType(field.getType())) {
                    jso.putOpt(field.getName(), field.get(obj));
                } else {
                    final Object value;
                    // Null non-simple fields are left out entirely.
                    if((value = field.get(obj)) != null) {
                        final ObjectConverter converter;
                        final ObjectConverter arrayConverter;
                        if((converter = CollectionsUtil.find(
                                objectConverters, c -> c.canConvert(field.getType(), String.class))) != null) {
                            jso.putOpt(field.getName(), converter.convert(value, String.class));
                        } else if (!field.getType().isArray()) {
                            // The empty JSONObject is attached to the parent now and filled when
                            // its entry is processed, since both refer to the same instance.
                            objectQueue.add(new AbstractMap.SimpleEntry<>(value, new JSONObject()));
                            jso.putOpt(field.getName(), objectQueue.getLast().getValue());
                        } else if (Array.getLength(value) > 0) {
                            final JSONArray array = new JSONArray();
                            jso.putOpt(field.getName(), array);
                            // The class of the first element decides how the whole array is
                            // written.
                            if (PrimitiveObjectConverter.isSimpleType(Array.get(value, 0).getClass())) {
                                for (int i = 0;i < Array.getLength(value);i++) {
                                    array.put(Array.get(value, i));
                                }
                            } else if((arrayConverter = CollectionsUtil.find(
                                    objectConverters, c -> c.canConvert(field.getType().getComponentType(), String.class))) != null) {
                                for (int i = 0;i < Array.getLength(value);i++) {
                                    array.put(arrayConverter.convert(Array.get(value, i), String.class));
                                }
                            } else {
                                for (int i = 0;i < Array.getLength(value);i++) {
                                    objectQueue.add(new AbstractMap.SimpleEntry<>(Array.get(value, i), new JSONObject()));
                                    array.put(i, objectQueue.getLast().getValue());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches an object and maps its fields, nested objects and arrays included, into a
     * JSONObject. Simple values are handled via <i>JSONObject#putOpt(String key, Object value)</i>
     * @param obj The object to resolve into a JSONObject
     * @return A new JSONObject with the fields and their values of the given object in it
     * @see JSONObject
     */
    public static JSONObject mapObject(Object obj, ObjectConverter ... objectConverters) {
        final JSONObject jso = new JSONObject();
        final LinkedList<Map.Entry<Object, JSONObject>> objectQueue =
                new LinkedList<>(Collections.singletonList(
                        new AbstractMap.SimpleEntry<>(obj, jso)));
        // Each entry's errors are logged and the remaining entries still get mapped.
        while (!objectQueue.isEmpty()) {
            try {
                mapObjectToJSONObjectEntry(objectQueue.removeFirst(), objectQueue, objectConverters);
            } catch (JSONException | IllegalAccessException e) {
                CNSLog.w(e);
            }
        }
        return jso;
    }

    /**
     * Deflates a JSONObject to a simple key-value map. Therefore, all elements whose type is
     * either object or array, and null values, will be dismissed
     * @param jsonObject The JSONObject to deflate and transfer to a map
     * @return A map filled with the simple key-value pairs obtained from the JSONObject
     */
    public static Map<String, Object> deflate(JSONObject jsonObject) {
        final Iterator<String> keys = jsonObject.keys();
        final HashMap<String, Object> result = new HashMap<>();
        String key;
        while (keys.hasNext()) {
            final Object oValue = jsonObject.opt(key = keys.next());
            // Strings, numbers and booleans are kept; arrays, objects and JSON null are dropped.
            if(!((oValue instanceof JSONArray) || (oValue instanceof JSONObject) || (JSONObject.NULL.equals(oValue)))) {
                result.put(key, oValue);
            }
        }
        return result;
    }

    /**
     * Inflates key-value pairs into a JSONObject
     * @param map The simple key-value pairs to inflate into a JSONObject
     * @return A new JSONObject filled with the given key-value pairs
     */
    public static JSONObject inflate(Map<String, Object> map) {
        final Iterator<String> keys = map.keySet().iterator();
        final JSONObject jsonObject = new JSONObject();
        String key;
        while (keys.hasNext()) {
            key = keys.next();
            try {
                // A JSONException, e.g. for a non-finite number, is logged and only that key is
                // skipped.
                jsonObject.put(key, map.get(key));
            } catch (JSONException e) {
                CNSLog.w(e);
            }
        }
        return jsonObject;
    }
}
