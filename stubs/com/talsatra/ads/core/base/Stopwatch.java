// Replacement for the larger program's Stopwatch, which can't be had here: only what this library calls.
package com.talsatra.ads.core.base;

import java.util.concurrent.TimeUnit;

public interface Stopwatch {

  long elapsed(TimeUnit unit);

  long elapsedMs();
}
