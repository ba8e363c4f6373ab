// Replacement for the larger program's Ref, which can't be had here: a reference by name, uuid or id, usable as an
// attribute or a view reference.
package com.appiancorp.types.ads;

import java.util.UUID;

public record Ref(Object value) implements AttrRef, ViewRef {

  public static Ref of(String value) {
    return new Ref(value);
  }

  public static Ref of(UUID value) {
    return new Ref(value);
  }

  public static Ref of(Long value) {
    return new Ref(value);
  }

  public static Ref of(Integer value) {
    return new Ref(value);
  }

  @Override
  public Object getValue() {
    return value;
  }
}
