// Replacement for the larger program's Lookup, which can't be had here: an attribute picked from the record found
// by id, uuid or custom id.
package com.appiancorp.types.ads;

import com.talsatra.data.client.CustomId;

public record Lookup(Object by, AttrRef attr) {

  public static LookupBy byCid(CustomId customId) {
    return new LookupBy(customId);
  }

  public static LookupBy byId(Long id) {
    return new LookupBy(id);
  }

  public static LookupBy byUuid(String uuid) {
    return new LookupBy(uuid);
  }

  public record LookupBy(Object by) {

    public Lookup pick(AttrRef attr) {
      return new Lookup(by, attr);
    }
  }
}
