// Replacement for the larger program's StopwatchImpl, which can't be had here; it hands on to Guava's Stopwatch.
package com.talsatra.ads.core.base;

import java.util.concurrent.TimeUnit;

public final class StopwatchImpl implements Stopwatch {

  private final com.google.common.base.Stopwatch stopwatch = com.google.common.base.Stopwatch.createStarted();

  private StopwatchImpl() {}

  public static Stopwatch createStarted() {
    return new StopwatchImpl();
  }

  @Override
  public long elapsed(TimeUnit unit) {
    return stopwatch.elapsed(unit);
  }

  @Override
  public long elapsedMs() {
    return elapsed(TimeUnit.MILLISECONDS);
  }
}
