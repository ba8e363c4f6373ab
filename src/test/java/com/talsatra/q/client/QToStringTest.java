/*
 * Checks the one-line and multi-line renderings of a dict, a table, a keyed table and null, and
 * how a consumer appends to a shared builder.
 */
package com.talsatra.q.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class QToStringTest {

  private static final Qipc.Dict DICT = new Qipc.Dict(new String[] {"a", "b"}, new Object[] {1L, new Object[] {"x".toCharArray(), new long[] {1, 2}}});
  private static final Qipc.Flip TABLE = new Qipc.Flip(new String[] {"k", "v"}, new Object[] {new long[] {1, 2}, new String[] {"p", "q"}});
  private static final Qipc.Dict KEYED_TABLE = new Qipc.Dict(new Qipc.Flip(new String[] {"k"}, new Object[] {new long[] {1}}),
      new Qipc.Flip(new String[] {"v"}, new Object[] {new double[] {2.5}}));

  @Test
  void rendersOnOneLine() {
    assertEquals("{`a:1; `b:(\"x\"; (1; 2))}", QToStringFunction.Q_TO_STRING_FN.apply(DICT));
    assertEquals("{`k:(1; 2); `v:(`p; `q)}", QToStringFunction.Q_TO_STRING_FN.apply(TABLE));
    // A keyed table renders as its key table and value table side by side, each in braces.
    assertEquals("{{`k:(1)}{`v:(2.5)}}", QToStringFunction.Q_TO_STRING_FN.apply(KEYED_TABLE));
    assertEquals("null", QToStringFunction.Q_TO_STRING_FN.apply(null));
  }

  @Test
  void rendersOnManyLinesKeepingPrimitiveArraysOnOne() {
    // Each general-list element gets its own line ending in a semicolon, while a primitive array
    // such as (1; 2) stays on one line.
    assertEquals("{\n  `a:1;\n  `b:(\n    \"x\";\n    (1; 2);\n  );\n}", QToStringMultilineFunction.Q_TO_STRING_MULTILINE_FN.apply(DICT));
    assertEquals("{\n  `k:(1; 2);\n  `v:(\n    `p;\n    `q;\n  );\n}", QToStringMultilineFunction.Q_TO_STRING_MULTILINE_FN.apply(TABLE));
    assertEquals("{\n  {\n    `k:(1);\n  }\n  {\n    `v:(2.5);\n  }}", QToStringMultilineFunction.Q_TO_STRING_MULTILINE_FN.apply(KEYED_TABLE));
  }

  @Test
  void consumerAppendsToItsBuilderAndIndentsOnlyAfterANewline() {
    StringBuilder sb = new StringBuilder("x=");
    // With a starting indent of 4, the opening paren follows the existing text unindented, element
    // lines get 6 spaces and the closing paren gets 4.
    QToStringConsumer consumer = QToStringConsumer.qToStringConsumer(sb, true, 4);
    consumer.accept(new Object[] {1L});
    assertEquals("x=(\n      1;\n    )", sb.toString());
    QToStringConsumer.qToStringConsumer(sb).accept(new int[] {1, 2});
    // The second consumer appended to the same builder, so getString on the first returns both
    // renderings.
    assertEquals("x=(\n      1;\n    )(1; 2)", consumer.getString());
  }
}
