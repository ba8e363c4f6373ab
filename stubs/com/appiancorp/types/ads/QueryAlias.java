// Replacement for the larger program's QueryAlias, which can't be had here: the alias of a query field.
package com.appiancorp.types.ads;

public record QueryAlias(String value) {

  public String getValue() {
    return value;
  }
}
