// Replacement for the larger program's CustomId, which can't be had here: the attribute values that make up a custom id.
package com.talsatra.data.client;

import java.util.ArrayList;
import java.util.List;

public record CustomId(List<AttrValue> values) {

  public static CustomId of(AttrValue... values) {
    return new CustomId(List.of(values));
  }

  public CustomId add(String attrName, Object value) {
    return with(new AttrValue(attrName, value));
  }

  public CustomId add(Long attrId, Object value) {
    return with(new AttrValue(attrId, value));
  }

  private CustomId with(AttrValue value) {
    List<AttrValue> all = new ArrayList<>(values);
    all.add(value);
    return new CustomId(all);
  }
}
