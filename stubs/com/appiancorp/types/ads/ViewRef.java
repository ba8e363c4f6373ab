// Replacement for the larger program's ViewRef, which can't be had here: a reference to a view.
package com.appiancorp.types.ads;

public interface ViewRef {

  Object getValue();
}
