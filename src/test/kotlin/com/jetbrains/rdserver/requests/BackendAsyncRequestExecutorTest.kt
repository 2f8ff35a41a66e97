/*
 * Tests the executor that takes batches of RdRequest from the client's request-response model,
 * runs each one through the delegate registered for its class, and answers with one RdResponses
 * firing per batch. The init block registers the document under id "doc", adds delegates for Type
 * and Fail, queues every response batch, and only then attaches the executor's model listener to
 * the session's model. `send` fires a batch and blocks until the next queued batch arrives. The
 * tests check how success, retry, engine failure, other exceptions and requests with no delegate
 * each map to a response kind. tearDown terminates the lifetime, which ends the subscriptions, and
 * then removes the extensions.
 */
package com.jetbrains.rdserver.requests

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rd.ide.requests.PatchEngineFailedException
import com.jetbrains.rd.ide.requests.PatchEngineRetryException
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.document.BackendDocumentSynchronizers
import com.jetbrains.rdserver.rdPatchHandlers.BackendRdPatchContext
import com.jetbrains.rdserver.rdPatchHandlers.BackendRdPatchHandler
import com.jetbrains.rdserver.rdPatchHandlers.BackendRdPatchHandlerRegistry
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class BackendAsyncRequestExecutorTest {
  /**
   * Type inserts its text at offset 0, Fail throws the exception it carries, and Unknown has no
   * delegate at all.
   */
  class Type(val text: String) : RdRequest()
  class Fail(val e: Throwable) : RdRequest()
  class Unknown : RdRequest()

  private val disposable = Disposer.newDisposable()
  private val lifetime = LifetimeDefinition()
  private val session = ClientAppSession(ClientId("client-req"), ClientType.GUEST)
  /**
   * The document starts as "abc", so Type("x") makes it "xabc".
   */
  private val document = DocumentImpl("abc")
  /**
   * The blocking queue lets the test thread wait for a response batch fired by the executor.
   */
  private val responses = LinkedBlockingQueue<RdResponses>()
  private val model = session.protocol.documentsOperationModel.requestResponseModel

  init {
    // The id "doc" is what the patch's text changes and the patch handler's version map report.
    BackendDocumentSynchronizers.getInstance(session).getOrCreate("doc", document)
    val ep = BackendAsyncRequestDelegates.EP_NAME.point()
    ep.registerExtension(delegate(Type::class.java) { document.insertString(0, it.text) }, disposable)
    ep.registerExtension(delegate(Fail::class.java) { throw it.e }, disposable)
    model.responsesWithTime.advise(lifetime) { responses.add(it) }
    // The listener is attached directly to this session's protocol model, so requests fired on
    // `model` reach the executor.
    BackendAsyncRequestExecutor.MyModelListener().extensionCreated(lifetime, session, session.protocol.documentsOperationModel, model)
  }

  /**
   * Each delegate uses the request class's simple name as its description and ignores the context
   * and change scope.
   */
  private fun <T : RdRequest> delegate(type: Class<T>, action: (T) -> Unit) = object : BackendAsyncRequestDelegate<T> {
    override val requestClass = type
    override val description = type.simpleName
    override fun execute(context: RequestExecutionContext, changeScope: ChangeScope, request: T) = action(request)
  }

  private fun send(vararg requests: RdRequest): List<RdResponse> {
    // Request ids are 1-based positions in the batch, so the first request gets id 1 and the fifth
    // gets id 5. The `!!` fails the test if no answer arrives within ten seconds.
    model.requestsWithTime.fire(RdRequests(requests.mapIndexed { i, r -> RdRequestHolder(r, i + 1L) }, System.currentTimeMillis()))
    return responses.poll(10, TimeUnit.SECONDS)!!.responses
  }

  @AfterEach fun tearDown() { lifetime.terminate(); Disposer.dispose(disposable) }

  @Test fun `a request runs through its delegate and its patch goes back`() {
    assertTrue(model.backendBound.value)
    val seen = ArrayList<Map<String, Long>>()
    // The handler records the expected item versions it receives, one map per update call.
    BackendRdPatchHandlerRegistry.EP_NAME.point().registerExtension(object : BackendRdPatchHandler {
      override fun update(expectedItemVersions: Map<String, Long>, context: BackendRdPatchContext) { seen.add(expectedItemVersions) }
    }, disposable)
    val response = send(Type("x")).single() as RdSuccessResponse
    val change = response.patch!!.changes.single() as RdTextChange
    assertEquals(listOf("doc", "", "x"), listOf(change.documentId, change.oldText, change.newText))
    assertEquals("xabc", document.text)
    // A single update call happened, with "doc" expected at version 1.
    assertEquals(listOf(mapOf("doc" to 1L)), seen)
    // withTimeout turns a request that never completes into a test failure instead of a hang.
    runBlocking { withTimeout(5000) { BackendAsyncRequestExecutor.getInstance(session).awaitRequest(1) } }
  }

  @Test fun `retry alone asks the client to retry`() {
    // A retry exception in a one-request batch comes back as RdRetryResponse carrying its message.
    val response = send(Fail(PatchEngineRetryException("busy"))).single()
    assertEquals("busy", (response as RdRetryResponse).message)
  }

  @Test fun `a batch answers each request in one firing`() {
    val errors = ArrayList<String>()
    // Only ERROR records are collected. The listener is removed in `finally` so it cannot leak
    // into other tests.
    val listener: (Logger.Record) -> Unit = { if (it.level == Logger.Level.ERROR) errors.add(it.message) }
    Logger.listeners.add(listener)
    try {
      // Inside a batch, the five outcomes differ. The success has a patch. The retry becomes a
      // success with no patch rather than a retry response. PatchEngineFailedException becomes a
      // failure carrying its message. Any other exception becomes a success with an empty patch
      // and an error log. A request with no delegate becomes a failure naming the class and is
      // also logged.
      val r = send(Type("y"), Fail(PatchEngineRetryException("busy")), Fail(PatchEngineFailedException("broken")),
                   Fail(IllegalStateException("oops")), Unknown())
      assertEquals(listOf(1L, 2L, 3L, 4L, 5L), r.map { it.requestId })
      assertNotNull((r[0] as RdSuccessResponse).patch)
      assertNull((r[1] as RdSuccessResponse).patch)
      assertEquals("broken", (r[2] as RdFailureResponse).message)
      assertTrue((r[3] as RdSuccessResponse).patch!!.changes.isEmpty())
      assertTrue((r[4] as RdFailureResponse).message!!.contains("Unknown"))
      assertTrue(errors.any { it.contains("oops") } && errors.any { it.contains("Unknown") }, errors.toString())
      runBlocking { withTimeout(5000) { BackendAsyncRequestExecutor.getInstance(session).awaitRequest(1) } } // done before later ones
    }
    finally { Logger.listeners.remove(listener) }
  }
}
