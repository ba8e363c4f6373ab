/*
 * Lists the q data types, each with its type letter, its type number, its name and the Java class
 * that holds its values on this side. nullValue and isNull ask Qipc for the null of the type
 * letter on every call, and QConstant builds its null table from these.
 */
package com.talsatra.q.client;

import com.appiancorp.types.ads.Timespan;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.UUID;

public enum QType {

  /**
   * The constants are not in type-number order (BYTE, number 4, follows TIME, number 19), so
   * ordinal() does not give the type number.
   */
  BOOLEAN('b', 1, "boolean", Boolean.class),
  GUID('g', 2, "guid", UUID.class),
  INT('i', 6, "int", Integer.class),
  LONG('j', 7, "long", Long.class),
  FLOAT('f', 9, "float", Double.class),
  CHAR('c', 10, "char", Character.class),
  SYMBOL('s', 11, "symbol", String.class),
  TIMESTAMP('p', 12, "timestamp", Timestamp.class),
  DATE('d', 14, "date", Date.class),
  TIME('t', 19, "time", Time.class),
  BYTE('x', 4, "byte", Byte.class),
  SHORT('h', 5, "short", Short.class),
  REAL('e', 8, "real", Float.class),
  MONTH('m', 13, "month", Qipc.Month.class),
  DATETIME('z', 15, "datetime", java.util.Date.class),
  TIMESPAN('n', 16, "timespan", Timespan.class),
  MINUTE('u', 17, "minute", Qipc.Minute.class),
  SECOND('v', 18, "second", Qipc.Second.class)
  ;

  private final char c;
  private final int n;
  private final String sym;
  private final Class java;

  private QType(char c, int n, String sym, Class javaClass) {
    this.c = c;
    this.n = n;
    this.sym = sym;
    this.java = javaClass;
  }

  public char c() {
    return c;
  }

  public char cv() {
    // For example, LONG's 'j' becomes 'J'.
    return Character.toUpperCase(c);
  }

  // 0=mixed list, negatives for atoms (scalars), positive for vectors
  public int n() {
    return n;
  }

  public String sym() {
    return sym;
  }

  public Class getJava() {
    return java;
  }

  public Object nullValue() {
    return Qipc.NULL(c);
  }

  public boolean isNull(Object value) {
    // A Java null also counts as null. Other values are compared with equals against a freshly
    // fetched null, so for INT a separately boxed value equal to NULL_INT returns true.
    return value == null || value.equals(nullValue());
  }


}
