/*
 * Checks that each QType's null value has the type's Java class and is recognised by isNull, and
 * checks which classes getNullValue matches.
 */
package com.talsatra.q.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appiancorp.types.ads.Timespan;
import com.kx.c;

import java.sql.Timestamp;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class QTypeTest {

  @Test
  void eachTypeHasANullOfItsOwnJavaClass() {
    // These five types have nulls of their own classes, unlike javakdb's; every other type's null
    // must equal c.NULL.
    EnumSet<QType> ownNulls = EnumSet.of(QType.TIMESTAMP, QType.DATE, QType.TIME, QType.DATETIME, QType.TIMESPAN);
    for (QType type : QType.values()) {
      Object nullValue = type.nullValue();
      assertEquals(type.getJava(), nullValue.getClass(), type.sym());
      assertTrue(type.isNull(nullValue) && type.isNull(null), type.sym());
      assertEquals(Character.toUpperCase(type.c()), type.cv());
      if (!ownNulls.contains(type)) {
        assertEquals(c.NULL(type.c()), nullValue, type.sym());
      }
    }
    assertFalse(QType.LONG.isNull(0L));
    // The smallest timestamp is a real value, not the null.
    assertFalse(QType.TIMESTAMP.isNull(QConstant.TIMESTAMP_MIN_VALUE));
    assertEquals(QConstant.NULL_TIMESPAN, QType.TIMESPAN.nullValue());
    assertEquals(new Timespan(Long.MAX_VALUE), QConstant.TIMESPAN_POS_INFINTY);
  }

  @Test
  void getNullValueMatchesExactClassesAndFallsBackToTheFloatNull() {
    assertSame(QConstant.NULL_LONG, QConstant.getNullValue(Long.class));
    assertSame(QConstant.NULL_TIMESTAMP, QConstant.getNullValue(Timestamp.class));
    assertArrayEquals(new char[0], (char[]) QConstant.getNullValue(String.class));
    // A class with no exact match, even Object or Boolean, falls back to the double null.
    assertSame(QConstant.NULL_DOUBLE, QConstant.getNullValue(Object.class));
    assertSame(QConstant.NULL_DOUBLE, QConstant.getNullValue(Boolean.class));
  }
}
