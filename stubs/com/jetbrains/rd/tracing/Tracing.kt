// Stand-in for the rd tracing helpers (com.jetbrains.rd.tracing): span contexts travel in the models as
// W3C trace-context maps.
package com.jetbrains.rd.tracing

import com.jetbrains.rd.ide.model.RdRequestHolder
import com.jetbrains.rd.ide.model.RdTelemetryMap
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator
import io.opentelemetry.context.Context
import io.opentelemetry.context.propagation.TextMapGetter

private object MapGetter : TextMapGetter<Map<String, String>> {
  override fun keys(carrier: Map<String, String>): Iterable<String> = carrier.keys
  override fun get(carrier: Map<String, String>?, key: String): String? = carrier?.get(key)
}

/** The client's span context that came with the request. */
fun RdRequestHolder.getRemoteContext(): Context =
  W3CTraceContextPropagator.getInstance().extract(Context.root(), telemetry.entries, MapGetter)

fun Context.getTelemetryMap(): Map<String, String> =
  HashMap<String, String>().also { map -> W3CTraceContextPropagator.getInstance().inject(this, map) { m, k, v -> m!![k] = v } }

fun Map<String, String>.toModel(): RdTelemetryMap = RdTelemetryMap(this)
