/*
 * Gathers the q null values and range limits as Java objects, so that code on this side can build
 * or compare values the way the q side stores them. Most nulls are fetched through
 * QType.nullValue, so each one equals what the connection library produces for that type. A map
 * from Java class to null lets a caller pick the right null for a column's class, with the float
 * null as the fallback. The integral minimums sit one above Java's own minimum, as the note on
 * LONG_MIN_VALUE explains.
 */
package com.talsatra.q.client;

import com.appiancorp.types.ads.Timespan;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Set;
import java.util.UUID;

public final class QConstant {

  /**
   * No instances; every member is static.
   */
  private QConstant() {}

  public static final String NULL_STRING = ""; // NOTE: null strings in kdb are the empty string, not null

  /**
   * Each cast relies on the Java class that QType lists for that type, so the null and its
   * declared type stay in step.
   */
  public static final UUID NULL_UUID = (UUID) QType.GUID.nullValue();
  public static final Integer NULL_INT = (Integer) QType.INT.nullValue();
  public static final Long NULL_LONG = (Long) QType.LONG.nullValue();
  public static final Double NULL_DOUBLE = (Double) QType.FLOAT.nullValue();
  public static final Date NULL_DATE = (Date) QType.DATE.nullValue();
  public static final Time NULL_TIME = (Time) QType.TIME.nullValue();
  public static final Timestamp NULL_TIMESTAMP = (Timestamp) QType.TIMESTAMP.nullValue();
  public static final Short NULL_SHORT = (Short) QType.SHORT.nullValue();
  /**
   * The timespan null wraps the long null rather than coming from QType.TIMESPAN.
   */
  public static final Timespan NULL_TIMESPAN = new Timespan(NULL_LONG);

  /**
   * Membership is by equals, so a separately boxed Integer equal to NULL_INT still matches.
   * Neither NULL_STRING nor any boolean is in the set.
   */
  static final Set<Object> NULL_VALUES = ImmutableSet.of(NULL_UUID, NULL_INT, NULL_LONG, NULL_DOUBLE, //NULL-Boolean does not exist in q
      NULL_DATE, NULL_TIME, NULL_TIMESTAMP, NULL_SHORT, NULL_TIMESPAN);

  /**
   * String maps to an empty char array, not to NULL_STRING, and the same array instance comes back
   * on every lookup. Every key must be distinct: adding a type whose Java class is already a key
   * makes build() throw during class initialisation.
   */
  private static final ImmutableMap<Class, Object> JAVA_CLASS_TO_NULL_VALUE = ImmutableMap.<Class, Object>builder()
      .put(String.class, NULL_STRING.toCharArray()) // the only null string type
      .put(QType.GUID.getJava(), NULL_UUID)
      .put(QType.INT.getJava(), NULL_INT)
      .put(QType.LONG.getJava(), NULL_LONG)
      .put(QType.FLOAT.getJava(), NULL_DOUBLE)
      .put(QType.DATE.getJava(), NULL_DATE)
      .put(QType.TIME.getJava(), NULL_TIME)
      .put(QType.TIMESTAMP.getJava(), NULL_TIMESTAMP)
      .put(QType.SHORT.getJava(), NULL_SHORT)
      .build();

  static Object getNullValue(Class cls) {
    // For example, Float.class or Boolean.class is not a key, so either one gets NULL_DOUBLE.
    return JAVA_CLASS_TO_NULL_VALUE.getOrDefault(cls, NULL_DOUBLE); // falls back to the float null for other classes
  }

  /**
   * INTEGER_MIN_VALUE is Integer.MIN_VALUE + 1 = -2147483647, and positive infinity is the same
   * value as the maximum, 2147483647.
   */
  public static final int INTEGER_MIN_VALUE = Integer.MIN_VALUE + 1;
  public static final int INTEGER_MAX_VALUE = Integer.MAX_VALUE;
  public static final int INTEGER_POSITIVE_INFINITY = INTEGER_MAX_VALUE;
  public static final int INTEGER_NEGATIVE_INFINITY = INTEGER_MIN_VALUE;

  /**
   * Short.MIN_VALUE + 1 = -32767 is a constant that fits in a short, so it narrows without a cast.
   */
  public static final short SHORT_MIN_VALUE = Short.MIN_VALUE + 1;
  public static final short SHORT_MAX_VALUE = Short.MAX_VALUE;
  public static final short SHORT_POSITIVE_INFINITY = SHORT_MAX_VALUE;
  public static final short SHORT_NEGATIVE_INFINITY = SHORT_MIN_VALUE;

  public static final long LONG_MIN_VALUE = Long.MIN_VALUE + 1; // NOTE: normal MIN_VALUE is actually null in q, so we must be one higher
  public static final long LONG_MAX_VALUE = Long.MAX_VALUE;
  public static final long LONG_POSITIVE_INFINITY = LONG_MAX_VALUE;
  public static final long LONG_NEGATIVE_INFINITY = LONG_MIN_VALUE;


  /**
   * This is the most negative finite double, unlike Double.MIN_VALUE, which is the smallest
   * positive double and is kept here as DOUBLE_SMALLEST_POSITIVE.
   */
  public static final double DOUBLE_MIN_VALUE = -Double.MAX_VALUE;
  public static final double DOUBLE_MAX_VALUE = Double.MAX_VALUE;
  public static final double DOUBLE_SMALLEST_POSITIVE = Double.MIN_VALUE;
  public static final double DOUBLE_NEGATIVE_INFINITY = Double.NEGATIVE_INFINITY;
  public static final double DOUBLE_POSITIVE_INFINITY = Double.POSITIVE_INFINITY;
  public static final double DOUBLE_NAN = Double.NaN;



  /**
   * These are built from the long limits read as milliseconds since the epoch.
   */
  public static final Time TIME_MAX_VALUE = new Time(LONG_MAX_VALUE);
  public static final Time TIME_MIN_VALUE = new Time(LONG_MIN_VALUE);
  public static final Date DATE_MAX_VALUE = new Date(185542587100800000L);
  public static final Date DATE_MIN_VALUE = new Date(-185541640416000000L);
  /**
   * Positive infinity is one nanosecond above TIMESTAMP_MAX_VALUE. Timestamp.valueOf parses these
   * strings in the JVM's default time zone.
   */
  public static final Timestamp TIMESTAMP_POS_INFINITY = Timestamp.valueOf("2292-04-10 23:47:16.854775807");
  public static final Timestamp TIMESTAMP_MAX_VALUE =  Timestamp.valueOf("2292-04-10 23:47:16.854775806");
  public static final Timestamp TIMESTAMP_MIN_VALUE =  Timestamp.valueOf("1707-09-22 00:12:43.145224193");
  public static final Timespan TIMESPAN_MIN_VALUE =  new Timespan(-9223372036854775806L);
  public static final Timespan TIMESPAN_MAX_VALUE =  new Timespan(9223372036854775806L);
  /**
   * The infinities sit one step outside the limits: 9223372036854775806 + 1 is Long.MAX_VALUE, and
   * -9223372036854775806 - 1 is Long.MIN_VALUE + 1.
   */
  public static final Timespan TIMESPAN_POS_INFINTY =  new Timespan(TIMESPAN_MAX_VALUE.getNs() + 1);
  public static final Timespan TIMESPAN_NEG_INFINTY =  new Timespan(TIMESPAN_MIN_VALUE.getNs() - 1);

}
