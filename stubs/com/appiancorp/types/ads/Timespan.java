// Replacement for the larger program's Timespan, which can't be had here: a q timespan, a count of nanoseconds.
package com.appiancorp.types.ads;

public record Timespan(long ns) {

  public long getNs() {
    return ns;
  }
}
