package com.talsatra.q.client;

import com.google.common.collect.ImmutableBiMap;
import com.kx.c;

import java.io.IOException;
import java.lang.reflect.Array;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

/**
 * A connection to a q process. The wire protocol is javakdb's; this class carries q's timestamps, dates, times,
 * datetimes and timespans as the Java classes that QType names, read as local times in the zone tz.
 */
public class Qipc extends c {

  /**
   * The Java classes of this project's temporal types, and the classes javakdb carries them as.
   */
  private static final ImmutableBiMap<Class<?>, Class<?>> WIRE_CLASSES = ImmutableBiMap.of(
      Timestamp.class, Instant.class,
      java.sql.Date.class, LocalDate.class,
      Time.class, LocalTime.class,
      java.util.Date.class, LocalDateTime.class,
      com.appiancorp.types.ads.Timespan.class, Timespan.class);

  /**
   * The types whose q null javakdb and this class give in different values; a timespan's null needs no mapping.
   */
  private static final char[] TEMPORAL_TYPES = {'p', 'd', 't', 'z'};

  private static final Instant NULL_TIMESTAMP_INSTANT = Instant.parse("2000-01-01T00:00:00Z").plusNanos(Long.MIN_VALUE); // q's 0Np in GMT

  public TimeZone tz = TimeZone.getDefault();

  public Qipc(String host, int port) throws KException, IOException {
    super(host, port);
  }

  public Qipc(String host, int port, String usernameAndPassword) throws KException, IOException {
    super(host, port, usernameAndPassword);
  }

  /**
   * An error that the q server reported, carrying its text.
   */
  public static class QException extends RuntimeException {
    public QException(String message) {
      super(message);
    }
  }

  /**
   * A value that q can't carry.
   */
  public static class UnsupportedTypeException extends RuntimeException {
    public UnsupportedTypeException(String message) {
      super(message);
    }
  }

  /**
   * The q null of the type with the given char: javakdb's, except for the temporal types of QType, whose nulls
   * are values of their own classes that no q value of the type converts to.
   */
  public static Object NULL(char type) {
    switch (type) {
      case 'p':
        return Timestamp.from(NULL_TIMESTAMP_INSTANT); // a new one each time, since a Timestamp can be changed
      case 'd':
        return new java.sql.Date(Long.MIN_VALUE);
      case 't':
        return new Time(Long.MIN_VALUE);
      case 'z':
        return new java.util.Date(Long.MIN_VALUE);
      case 'n':
        return new com.appiancorp.types.ads.Timespan(Long.MIN_VALUE);
      default:
        return c.NULL(type);
    }
  }

  @Override
  public synchronized Object k(Object x) throws IOException {
    Object request = convert(x, true);
    try {
      return convert(super.k(request), false);
    } catch (KException e) {
      throw new QException(e.getMessage());
    }
  }

  @Override
  public void ks(Object x) throws IOException {
    super.ks(convert(x, true));
  }

  /**
   * Converts a value, with all it holds, to javakdb's classes (toWire) or back.
   */
  private Object convert(Object o, boolean toWire) {
    if (o instanceof Object[]) {
      Object[] from = (Object[]) o;
      Class<?> type = from.getClass().getComponentType();
      Class<?> converted = (toWire ? WIRE_CLASSES : WIRE_CLASSES.inverse()).getOrDefault(type, type);
      Object[] to = (Object[]) Array.newInstance(converted, from.length);
      for (int i = 0; i < from.length; i++) {
        to[i] = convert(from[i], toWire);
      }
      return to;
    } else if (o instanceof Dict) {
      return new Dict(convert(((Dict) o).x, toWire), convert(((Dict) o).y, toWire));
    } else if (o instanceof Flip) {
      return new Flip(((Flip) o).x, (Object[]) convert(((Flip) o).y, toWire));
    }
    return toWire ? atomToWire(o) : atomFromWire(o);
  }

  private Object atomToWire(Object o) {
    if (o instanceof java.util.Date) {
      char type = o instanceof Timestamp ? 'p' : o instanceof java.sql.Date ? 'd' : o instanceof Time ? 't' : 'z';
      if (o.equals(NULL(type))) {
        return c.NULL(type);
      } else if (type == 'p') {
        return LocalDateTime.ofInstant(((Timestamp) o).toInstant(), tz.toZoneId()).toInstant(ZoneOffset.UTC);
      }
      LocalDateTime local = LocalDateTime.ofInstant(Instant.ofEpochMilli(((java.util.Date) o).getTime()), tz.toZoneId());
      return type == 'd' ? local.toLocalDate() : type == 't' ? local.toLocalTime() : local;
    } else if (o instanceof com.appiancorp.types.ads.Timespan) {
      return new Timespan(((com.appiancorp.types.ads.Timespan) o).getNs());
    } else if (t(o) == 0) {
      throw new UnsupportedTypeException("q can't carry " + (o == null ? "null" : o.getClass().getName() + ": " + o));
    }
    return o;
  }

  private Object atomFromWire(Object o) {
    for (char type : TEMPORAL_TYPES) {
      if (c.NULL(type).equals(o)) {
        return NULL(type);
      }
    }
    if (o instanceof Instant) {
      return Timestamp.from(LocalDateTime.ofInstant((Instant) o, ZoneOffset.UTC).atZone(tz.toZoneId()).toInstant());
    } else if (o instanceof LocalDateTime) {
      return new java.util.Date(toMillis((LocalDateTime) o));
    } else if (o instanceof LocalDate) {
      return new java.sql.Date(toMillis(((LocalDate) o).atStartOfDay()));
    } else if (o instanceof LocalTime) {
      return new Time(toMillis(((LocalTime) o).atDate(LocalDate.EPOCH)));
    } else if (o instanceof Timespan) {
      return new com.appiancorp.types.ads.Timespan(((Timespan) o).j);
    }
    return o;
  }

  private long toMillis(LocalDateTime local) {
    return local.atZone(tz.toZoneId()).toInstant().toEpochMilli();
  }
}
