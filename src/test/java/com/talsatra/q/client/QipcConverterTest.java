/*
 * Checks QipcConverter in both directions: Java maps, lists, nulls, symbols and keywords into q
 * dicts, and refs and lookups into dicts tagged with the TAG and VALUE keys. It also checks
 * decoding of refs, lookups, tables, dicts, uuids and nulls back to Java, rejection of values that
 * can't be converted, and tableEquals.
 */
package com.talsatra.q.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appiancorp.types.ads.AttrRef;
import com.appiancorp.types.ads.Lookup;
import com.appiancorp.types.ads.QueryAlias;
import com.appiancorp.types.ads.Ref;
import com.appiancorp.types.ads.ViewRef;
import com.cognitect.transit.TransitFactory;
import com.talsatra.data.client.CustomId;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class QipcConverterTest {

  /**
   * Keys of the tagged dicts the converter builds, as the assertions read them.
   */
  private static final String TAG = "f32045bd-f70c-43c9-89cd-ea4113a952a9-tag";
  private static final String VALUE = "f32045bd-f70c-43c9-89cd-ea4113a952a9-value";

  /**
   * Takes alternating keys and values; LinkedHashMap keeps insertion order, so the rendered dict
   * order is fixed.
   */
  private static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  private static String render(Object o) {
    return QToStringFunction.Q_TO_STRING_FN.apply(o);
  }

  @Test
  void toQipcConvertsMapsListsStringsSymbolsKeywordsAndNulls() {
    Object q = QipcConverter.toQipc(map(
        "s", "text",
        "sym", Symbol.toSym("abc"),
        "kw", TransitFactory.keyword("done"),
        "list", List.of(1L, "x"),
        "longs", new Long[] {1L, null},
        "strings", new String[] {"a", null},
        "nothing", null));
    // A keyword becomes a symbol with a fixed prefix. A null Long becomes the long null, a null
    // String becomes an empty string and a null map value becomes NaN.
    assertEquals("{`s:\"text\"; `sym:`abc; `kw:`f32045bd-f70c-43c9-89cd-ea4113a952a9-done; `list:(1; \"x\"); "
        + "`longs:(1; -9223372036854775808); `strings:(\"a\"; \"\"); `nothing:NaN}", render(q));
  }

  @Test
  void toQipcTagsEveryKindOfRef() {
    ViewRef view = () -> "view";
    AttrRef attr = () -> "attr";
    for (Object ref : List.of(attr, view, Ref.of(7L), new QueryAlias("alias"))) {
      Qipc.Dict dict = (Qipc.Dict) QipcConverter.toQipc(ref);
      Map<Object, Object> entries = new LinkedHashMap<>();
      // A tagged ref dict holds exactly two entries, the tag and the value.
      for (int i = 0; i < 2; i++) {
        entries.put(((Object[]) dict.x)[i], ((Object[]) dict.y)[i]);
      }
      assertEquals("ref", new String((char[]) entries.get(TAG)));
      Object value = entries.get(VALUE);
      // A Ref to 7L keeps its long value, while the other refs' values arrive as char arrays.
      assertEquals(ref instanceof Ref ? 7L : ref instanceof QueryAlias ? "alias" : ref == view ? "view" : "attr",
          value instanceof char[] ? new String((char[]) value) : value);
    }
  }

  @Test
  void fromQipcDecodesRefsAndLookups() {
    UUID uuid = UUID.randomUUID();
    for (Ref ref : List.of(Ref.of("name"), Ref.of(5L), Ref.of(6))) {
      assertEquals(ref, QipcConverter.fromQipc(QipcConverter.toQipc(ref)));
    }
    // A uuid ref does not round-trip as a uuid; it comes back as a Ref to the uuid's string.
    assertEquals(Ref.of(uuid.toString()), QipcConverter.fromQipc(QipcConverter.toQipc(Ref.of(uuid)))); // a uuid atom decodes to its string
    Ref attr = Ref.of("attr");
    // The int id 5 decodes to Lookup.byId(5L), and with VALUE placed first the order of the tag
    // and value keys makes no difference.
    assertEquals(Lookup.byId(5L).pick(attr), QipcConverter.fromQipc(QipcConverter.toQipc(map(TAG, "lookup", VALUE, List.of(5, attr)))));
    assertEquals(Lookup.byUuid(uuid.toString()).pick(attr),
        QipcConverter.fromQipc(QipcConverter.toQipc(map(VALUE, List.of(uuid, attr), TAG, "lookup"))));
    Map<Object, Object> customId = new LinkedHashMap<>();
    customId.put("code", "A1");
    // A map with mixed string and long keys decodes to a CustomId built in the same order.
    customId.put(9L, 3L);
    assertEquals(Lookup.byCid(CustomId.of().add("code", "A1").add(9L, 3L)).pick(attr),
        QipcConverter.fromQipc(QipcConverter.toQipc(map(TAG, "lookup", VALUE, List.of(customId, attr)))));
  }

  @Test
  void fromQipcDecodesTablesDictsUuidsNullsAndStrings() {
    Qipc.Flip table = QipcConverter.buildFlip(map("id", new long[] {1, 2}, "name", List.of("a", "b")));
    Object[] rows = (Object[]) QipcConverter.fromQipc(table);
    // A table decodes to an array of row maps, one per row, keyed by column name.
    assertEquals(List.of(map("id", 1L, "name", "a"), map("id", 2L, "name", "b")), Arrays.asList(rows));

    Map<?, ?> dict = (Map<?, ?>) QipcConverter.fromQipc(new Qipc.Dict(new String[] {"a", "b", "c"},
        new Object[] {"x".toCharArray(), QConstant.NULL_INT, QConstant.NULL_TIMESTAMP}));
    assertEquals("x", dict.get("a"));
    // The int and timestamp nulls decode to null values, but their keys stay in the map.
    assertTrue(dict.containsKey("b") && dict.get("b") == null && dict.get("c") == null);
    assertEquals(Map.of(1L, "a", 2L, "b"), QipcConverter.fromQipc(new Qipc.Dict(new long[] {1, 2}, new String[] {"a", "b"})));

    UUID uuid = UUID.randomUUID();
    assertArrayEquals(new String[] {uuid.toString(), null}, (String[]) QipcConverter.fromQipc(new UUID[] {uuid, QConstant.NULL_UUID}));
    // The float null decodes to Java null.
    assertNull(QipcConverter.fromQipc(QConstant.NULL_DOUBLE));
  }

  @Test
  void fromQipcRejectsWhatItCannotConvert() {
    // A ref tag whose value is a double can't be decoded, and the message starts with the q
    // rendering of the dict.
    Qipc.Dict badRef = new Qipc.Dict(new String[] {TAG, VALUE}, new Object[] {"ref".toCharArray(), 1.5});
    IllegalStateException e = assertThrows(IllegalStateException.class, () -> QipcConverter.fromQipc(badRef));
    assertTrue(e.getMessage().startsWith("Error converting value: {`" + TAG));
    // A table with no columns is rejected.
    assertThrows(IllegalStateException.class, () -> QipcConverter.fromQipc(new Qipc.Flip(new String[0], new Object[0])));
  }

  @Test
  void tableEqualsComparesNamesAndColumnsDeeply() {
    Qipc.Flip table = QipcConverter.buildFlip(map("a", new long[] {1, 2}, "b", List.of("x")));
    assertTrue(QipcConverter.tableEquals(table, QipcConverter.buildFlip(map("a", new long[] {1, 2}, "b", List.of("x")))));
    // Tables that differ only in one column value, or only in one column name, are not equal.
    assertFalse(QipcConverter.tableEquals(table, QipcConverter.buildFlip(map("a", new long[] {1, 3}, "b", List.of("x")))));
    assertFalse(QipcConverter.tableEquals(table, QipcConverter.buildFlip(map("c", new long[] {1, 2}, "b", List.of("x")))));
  }
}
