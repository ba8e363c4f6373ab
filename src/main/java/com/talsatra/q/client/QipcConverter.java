/*
 * Converts Java values into the object forms used for q IPC messages, and converts received q
 * values back into Java values. The public toQipc and fromQipc wrap the recursive toQipc0 and
 * fromQipc0 with timing and debug logging. On the way out, refs become two-entry tagged dicts,
 * maps become Dict, collections and arrays become Object[], strings become char[] and null becomes
 * the q double null. On the way back, tables become arrays of ordered maps, tagged dicts are
 * rebuilt into refs or lookup picks, char[] becomes String and q null constants become null.
 */
package com.talsatra.q.client;

import com.talsatra.ads.core.base.JsonUtils;
import com.talsatra.ads.core.base.Stopwatch;
import com.talsatra.ads.core.base.StopwatchImpl;
import com.talsatra.data.client.AttrValue;
import com.talsatra.data.client.CustomId;
import com.appiancorp.types.ads.AttrRef;
import com.appiancorp.types.ads.Lookup;
import com.appiancorp.types.ads.QueryAlias;
import com.appiancorp.types.ads.Ref;
import com.appiancorp.types.ads.ViewRef;
import com.cognitect.transit.Keyword;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is for containing all the functions used to convert objects to/from KDB q types
 */
public class QipcConverter {
    private static final Logger LOG = LoggerFactory.getLogger(QipcConverter.class);
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * A conversion slower than this many milliseconds gets one debug message holding both the
     * input and the output; faster ones log only the output, and only when debug is enabled.
     */
    private static final long SLOW_OP_THRESHOLD_MS = 10L;

    // Special keys for encoding/decoding special Java objects
    private static final String TAGGED_VALUE_TAG_KEY = "f32045bd-f70c-43c9-89cd-ea4113a952a9-tag";
    /**
     * These two keys mark a dict as an encoded ref or lookup: the tag entry names the kind and the
     * value entry holds the payload.
     */
    private static final String TAGGED_VALUE_VALUE_KEY = "f32045bd-f70c-43c9-89cd-ea4113a952a9-value";
    private static final String LOOKUP_KEY = "lookup";

    /**
     * fromQipc0 treats a dict as tagged only when its key set equals exactly this set, so a map
     * holding just one of the keys, or extra keys, decodes as a plain map.
     */
    private static final Set<String> TAGGED_VALUE_KEYS = new HashSet<>(Arrays.asList(TAGGED_VALUE_TAG_KEY, TAGGED_VALUE_VALUE_KEY));

    /**
     * Returns whatever toQipc0 builds; the input is rendered as pretty JSON for the logs, and the
     * result is rendered with the multiline q formatter.
     */
    public static Object toQipc(Object o) {
        if (LOG.isDebugEnabled()) LOG.debug("Converting object to Qipc, input:" + LINE_SEPARATOR + JsonUtils.toPrettyStringSafe(o));

        Stopwatch sw = StopwatchImpl.createStarted();
        Object result = toQipc0(o);
        long elapsedMs = sw.elapsedMs();

        // create the multiline q string, if needed, then log it
        if (elapsedMs > SLOW_OP_THRESHOLD_MS) LOG.debug("Conversion to Qipc took " + elapsedMs + " ms. input: " + LINE_SEPARATOR + JsonUtils.toPrettyStringSafe(o) + LINE_SEPARATOR + "output: " + LINE_SEPARATOR + QToStringMultilineFunction.Q_TO_STRING_MULTILINE_FN.apply(result));
        else if (LOG.isDebugEnabled()) LOG.debug("Converted object to Qipc, output:" + LINE_SEPARATOR + QToStringMultilineFunction.Q_TO_STRING_MULTILINE_FN.apply(result));

        return result;
    }

    /**
     * Any exception raised while decoding is rethrown as IllegalStateException, with the input
     * rendered on one line by the q formatter in the message.
     */
    public static Object fromQipc(Object o) {
        if (LOG.isDebugEnabled()) LOG.debug("Converting from Qipc to object, input:" + LINE_SEPARATOR + QToStringMultilineFunction.Q_TO_STRING_MULTILINE_FN.apply(o));

        Stopwatch sw = StopwatchImpl.createStarted();
        try {
            Object result = fromQipc0(o);
            long elapsedMs = sw.elapsedMs();

            // create the multiline q string, if needed, then log it
            if (elapsedMs > SLOW_OP_THRESHOLD_MS) LOG.debug("Conversion from Qipc took " + elapsedMs + " ms. input: " + LINE_SEPARATOR + QToStringMultilineFunction.Q_TO_STRING_MULTILINE_FN.apply(o) + LINE_SEPARATOR + "output: " + LINE_SEPARATOR + JsonUtils.toPrettyStringSafe(result));
            else if (LOG.isDebugEnabled()) LOG.debug("Converted Qipc to object, output:" + LINE_SEPARATOR + JsonUtils.toPrettyStringSafe(result));

            return result;
        }
        catch (Exception e) {
            throw new IllegalStateException("Error converting value: " + QToStringFunction.Q_TO_STRING_FN.apply(o), e); //NOSONAR
        }
    }

    /**
     * The ref branches run first and replace o with a map, so each ref then falls through to the
     * Map branch and leaves as a Dict of tag "ref" and its getValue().
     */
    private static Object toQipc0(Object o) {
        // Refs are encoded as tagged maps so they can be decoded back into refs
        if (o instanceof AttrRef) {
            Map<String, Object> ref = new HashMap<>();
            ref.put(TAGGED_VALUE_TAG_KEY, "ref");
            ref.put(TAGGED_VALUE_VALUE_KEY, ((AttrRef) o).getValue());
            o = ref;
        } else if (o instanceof ViewRef) {
            Map<String, Object> ref = new HashMap<>();
            ref.put(TAGGED_VALUE_TAG_KEY, "ref");
            ref.put(TAGGED_VALUE_VALUE_KEY, ((ViewRef) o).getValue());
            o = ref;
        } else if (o instanceof Ref) {
            Map<String, Object> ref = new HashMap<>();
            ref.put(TAGGED_VALUE_TAG_KEY, "ref");
            ref.put(TAGGED_VALUE_VALUE_KEY, ((Ref) o).getValue());
            o = ref;
        } else if (o instanceof QueryAlias) { //NOSONAR transit
            Map<String, Object> ref = new HashMap<>();
            ref.put(TAGGED_VALUE_TAG_KEY, "ref");
            ref.put(TAGGED_VALUE_VALUE_KEY, ((QueryAlias) o).getValue()); //NOSONAR transit
            o = ref;
        }

        if (o instanceof Map) { //NOSONAR transit
            // Only the values are converted recursively, while the keys are copied as they are, so
            // String keys stay Java Strings rather than becoming char[].
            Object[] keys = new Object[((Map) o).size()];
            Object[] values = new Object[((Map) o).size()];
            int i = 0;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                keys[i] = entry.getKey();
                values[i] = toQipc0(entry.getValue());
                i++;
            }
            return new Qipc.Dict(keys, values);
        } else if (o instanceof Collection) {
            Object[] arr = new Object[((Collection<?>) o).size()];
            int i = 0;
            for (Object value : ((Collection<?>) o)) { //NOSONAR transit
                arr[i] = toQipc0(value);
                i++;
            }
            return arr;
        } else if (o instanceof Object[]) {
            // The component type is read before the loop so that nulls can be mapped to the null
            // matching the array's declared element type.
            Class<?> componentType = o.getClass().getComponentType();
            Object[] result = new Object[((Object[]) o).length];
            for (int i = 0; i < ((Object[]) o).length; i++) {
                Object element = toQipc0(((Object[]) o)[i]);
                // This is an identity check on the constant that the null branch returns, so any
                // null element of a typed array is replaced by QConstant's null value for that
                // component type.
                if (element == QConstant.NULL_DOUBLE) { //For q nulls
                    element = QConstant.getNullValue(componentType);
                }
                result[i] = element;
            }
            return result;
        } else if (o instanceof String) {
            // A plain String becomes a char[], whereas a Symbol further down becomes a Java
            // String, which keeps the two apart on the wire.
            return ((String) o).toCharArray();
        } else if (o instanceof Keyword) {
            // A transit keyword is sent as a string made of the same constant prefix used by the
            // tagged-value keys followed by the keyword name.
            return "f32045bd-f70c-43c9-89cd-ea4113a952a9-" + ((Keyword) o).getName();
        } else if (o == null) {
            return QConstant.NULL_DOUBLE;
        } else if (o instanceof Symbol) {
            return o.toString();
        } else {
            return o;
        }
    }

    /**
     * Decoding is recursive, and the order of the checks matters: q null constants are tested
     * before the char[] and UUID branches.
     */
    private static Object fromQipc0(Object o) {
        if (o instanceof Qipc.Flip) {
            String[] keys = ((Qipc.Flip) o).x;
            Object[] arrOfValues = ((Qipc.Flip) o).y;

            int numKeys = keys.length;
            // The row count is taken from the length of the first column, and every column array
            // is read by that index.
            int numEntities = Array.getLength(arrOfValues[0]);
            Object[] results = new Object[numEntities];

            // Iterate over all the records to build one Map for each record
            for (int i = 0; i < numEntities; i++) {
                Map<String, Object> map = Maps.newLinkedHashMap();

                // Add one key/value for each field in the record
                for (int j = 0; j < numKeys; j++) {
                    // Each cell is decoded on its own, and columns go into a LinkedHashMap so each
                    // record keeps the table's column order.
                    map.put(keys[j], fromQipc0(Array.get(arrOfValues[j], i)));
                }
                results[i] = map;
            }
            return results;
        } else if (o instanceof Qipc.Dict) {

            Object dictKeys = ((Qipc.Dict) o).x; //NOSONAR transit
            // A vector of keys, such as long keys, is boxed into an Object[].
            Object[] keys = dictKeys instanceof Object[] ? (Object[]) dictKeys
                    : IntStream.range(0, Array.getLength(dictKeys)).mapToObj(i -> Array.get(dictKeys, i)).toArray();
            // The values are decoded before the tag test, so a tagged payload is already a Java
            // value, e.g. a char[] has become a String.
            Object values = fromQipc0(((Qipc.Dict) o).y); //NOSONAR transit

            //Java Refs are maps of strings or uuids
            if (new HashSet<>(Arrays.asList(keys)).equals(TAGGED_VALUE_KEYS)) {
                // The two keys may come in either order: with keys [value key, tag key] the index
                // is 0 and the tag sits at index 1, and otherwise the reverse.
                int index = keys[0].equals(TAGGED_VALUE_VALUE_KEY) ? 0 : 1;

                Object valueEntry = Array.get(values, index);
                if (valueEntry instanceof String) {
                    return Ref.of((String) valueEntry);
                } else if (valueEntry instanceof UUID) {
                    return Ref.of((UUID) valueEntry);
                } else if (valueEntry instanceof Long) {
                    return Ref.of((Long) valueEntry);
                } else if (valueEntry instanceof Integer) {
                    return Ref.of((Integer) valueEntry);
                } else if (LOOKUP_KEY.equals(Array.get(values, 1 - index))) {
                    Object lookupId = Array.get(valueEntry, 0);
                    Lookup.LookupBy lookupBy = null;
                    if (lookupId instanceof Map) {
                        // A map identifier is built into a CustomId one entry at a time, and each
                        // key is added by name or by numeric id depending on its type.
                        CustomId customId = CustomId.of(new AttrValue[0]);
                        for (Map.Entry<?, ?> entry : ((Map<?, ?>) lookupId).entrySet()) {
                            // keys could be Long or String
                            customId = entry.getKey() instanceof String
                                    ? customId.add((String) entry.getKey(), entry.getValue())
                                    : customId.add((Long) entry.getKey(), entry.getValue());
                        }
                        lookupBy = Lookup.byCid(customId);
                    } else if (lookupId instanceof Integer || lookupId instanceof Long) {
                        // Integer and Long ids both pass through toString into Long.valueOf, so an
                        // Integer 7 becomes the long 7.
                        lookupBy = Lookup.byId(Long.valueOf(lookupId.toString()));
                    } else if (lookupId instanceof UUID || lookupId instanceof String) {
                        lookupBy = Lookup.byUuid(lookupId.toString());
                    }

                    if (lookupBy == null) throw new RuntimeException("lookupBy object is unexpectedly null");

                    return lookupBy.pick((AttrRef) Array.get(valueEntry, 1));
                } else {
                    throw new RuntimeException(String.format("Unable to construct valid ref or lookup. Ref or lookup must be constructed from String, UUID, Long, or Integer or should have a lookup key. Type of value entry was \"%s\"", valueEntry.getClass().toString()));
                }
            } else {
                // The keys are used as they are and each value is taken from the already decoded
                // values by position, keeping the dict order.
                Map<Object, Object> map = Maps.newLinkedHashMap();
                for (int i = 0; i < keys.length; i++) {
                    map.put(keys[i], Array.get(values, i));
                }
                return map;
            }
        } else if (o instanceof UUID[]) {
            String[] newArr = new String[((UUID[]) o).length];
            for (int i = 0; i < ((UUID[]) o).length; i++) {
                UUID thisUuid = ((UUID[]) o)[i];
                // The q null UUID maps to a Java null, and every other UUID maps to its string
                // form.
                newArr[i] = thisUuid.equals(QConstant.NULL_UUID) ? null : thisUuid.toString();
            }
            return newArr;
        } else if (o instanceof Object[]) {
            // The array is converted in place and the same instance is returned, so the caller's
            // array is changed.
            for (int i = 0; i < ((Object[]) o).length; i++) {
                ((Object[]) o)[i] = fromQipc0(((Object[]) o)[i]);
            }
            return o;
        } else if (QConstant.NULL_VALUES.contains(o)) {
            return null;
        } else if (o instanceof char[]) {
            return new String((char[]) o);
        } else if (o instanceof UUID) {
            return o.toString();
        } else {
            return o;
        }
    }

    @VisibleForTesting
    public static boolean tableEquals(Qipc.Flip a, Qipc.Flip b) {
        // Compares column names and column arrays deeply, so nested arrays are compared by content
        // rather than by reference.
        return Objects.deepEquals(a.x, b.x) && Objects.deepEquals(a.y, b.y);
    }

    @VisibleForTesting
    public static Qipc.Flip buildFlip(Map<String, Object> javaDictionary) {
        String[] keys = new String[javaDictionary.size()];
        Object[] values = new Object[javaDictionary.size()];
        int i = 0;
        for (Map.Entry<String, Object> entry : javaDictionary.entrySet()) {
            keys[i] = entry.getKey();
            values[i] = toQipc0(entry.getValue());
            i++;
        }
        return new Qipc.Flip(new Qipc.Dict(keys, values));
    }
}
