// Stand-in for the IDE host's remote-development tracing (com.intellij.remoteDev.tracing): the tracer, and
// times shifted by the difference between the client's clock and this one.
package com.intellij.remoteDev.tracing

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.Tracer
import java.util.concurrent.TimeUnit

/** [timestamp]: the client's time (ms) when it sent the requests. */
class RequestTelemetryData(val timestamp: Long) {
  /** This clock minus the client's, transit included (ms). */
  val delta: Long = System.currentTimeMillis() - timestamp
  /** Now, on the client's clock (ms). */
  fun deltaAdjustedTime(): Long = System.currentTimeMillis() - delta
}

/** Now on the client's clock, in nanoseconds. */
fun currentTimeWithAdjustment(delta: Long): Long = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis() - delta)

fun rdctTracer(): Tracer = GlobalOpenTelemetry.getTracer("rdct")
