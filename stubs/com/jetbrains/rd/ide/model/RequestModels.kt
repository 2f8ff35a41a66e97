// Stand-in for the generated request/response and patch models (com.jetbrains.rd.ide.model): the client
// sends requests; the backend answers with responses that may carry a patch of changes to apply.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdExtensible
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

/** A change the client applies; [itemId] names the document/editor it belongs to. */
sealed class RdChange(val itemId: String)
class RdTextChange(val documentId: String, val startOffset: Int, val oldText: String, val newText: String) : RdChange(documentId) {
  override fun toString() = "RdTextChange($documentId, $startOffset, '$oldText' -> '$newText')"
}
class RdCaretChange(val textControlId: TextControlId, val offset: Int) : RdChange(textControlId.toString()) {
  override fun toString() = "RdCaretChange($textControlId, $offset)"
}

/** The changes, and the version each changed item has once the client applied them. */
class RdPatch(val changes: List<RdChange>, val expectedItemVersions: Map<String, Long>) {
  override fun toString() = "RdPatch($changes, $expectedItemVersions)"
}

class RdTelemetryMap(val entries: Map<String, String>)

abstract class RdRequest
class RdRequestHolder(val request: RdRequest, val requestId: Long, val telemetry: RdTelemetryMap = RdTelemetryMap(emptyMap()))
class RdRequests(val requests: List<RdRequestHolder>, val timestamp: Long)

sealed class RdResponse(val requestId: Long)
class RdSuccessResponse(val patch: RdPatch?, requestId: Long, val telemetry: RdTelemetryMap = RdTelemetryMap(emptyMap())) : RdResponse(requestId)
class RdRetryResponse(val message: String?, val patch: RdPatch?, requestId: Long) : RdResponse(requestId)
class RdFailureResponse(val message: String?, requestId: Long) : RdResponse(requestId)
class RdResponses(val responses: List<RdResponse>, val timestamp: Long)

class DocumentsOperationModel : RdExtensible()

class RequestResponseModel {
  /** Client to backend. */
  val requestsWithTime = Signal<RdRequests>()
  /** Backend to client. */
  val responsesWithTime = Signal<RdResponses>()
  val backendBound = Property(false)
}

val IProtocol.documentsOperationModel: DocumentsOperationModel
  get() = getOrCreateExtension(DocumentsOperationModel::class) { DocumentsOperationModel() }

val DocumentsOperationModel.requestResponseModel: RequestResponseModel
  get() = getOrCreateExtension(RequestResponseModel::class) { RequestResponseModel() }
