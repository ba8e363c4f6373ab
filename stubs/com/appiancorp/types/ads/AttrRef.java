// Replacement for the larger program's AttrRef, which can't be had here: a reference to an attribute.
package com.appiancorp.types.ads;

public interface AttrRef {

  Object getValue();
}
