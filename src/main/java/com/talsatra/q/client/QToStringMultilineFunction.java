package com.talsatra.q.client;

import java.util.function.Function;

/**
 * Multiline counterpart of QToStringFunction. Each call uses a fresh consumer, so the shared
 * instance holds no state.
 */
public class QToStringMultilineFunction implements Function<Object, String> {

  public static final Function<Object, String> Q_TO_STRING_MULTILINE_FN = new QToStringMultilineFunction();

  private QToStringMultilineFunction() {}

  @Override
  public String apply(Object o) {
    if (o == null) {
      return "null"; // just pretends that that's what happened in q (regardless of truth)
    }

    QToStringConsumer c = QToStringConsumer.qToStringConsumer(new StringBuilder(), true, 0);
    c.accept(o);
    return c.getString();
  }

}
