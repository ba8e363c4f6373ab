// Replacement for the larger program's JsonUtils, which can't be had here; it hands on to Jackson.
package com.talsatra.ads.core.base;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonUtils {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private JsonUtils() {}

  /**
   * Pretty JSON of any value; where Jackson can't write it, its toString, so this never throws.
   */
  public static String toPrettyStringSafe(Object o) {
    try {
      return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(o);
    } catch (Exception e) {
      return String.valueOf(o);
    }
  }
}
