package com.talsatra.q.client;

import java.util.function.Function;

/**
 * Single-line rendering. The shared instance holds no state, since each call uses a fresh
 * StringBuilder.
 */
public class QToStringFunction implements Function<Object, String> {

  public static final Function<Object, String> Q_TO_STRING_FN = new QToStringFunction();

  private QToStringFunction() {}

  @Override
  public String apply(Object o) {
    if (o == null) {
      return "null"; // just pretends that that's what happened in q (regardless of truth)
    }

    QToStringConsumer c = QToStringConsumer.qToStringConsumer(new StringBuilder(), false, 0);
    c.accept(o);
    return c.getString();
  }

}
