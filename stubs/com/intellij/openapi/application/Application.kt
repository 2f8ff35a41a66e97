// Stand-in for the IDE host's application (com.intellij.openapi.application): the UI thread is Swing's
// event dispatch thread; services and the message bus come from the component manager.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Computable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext

class ModalityState private constructor(private val name: String) {
  override fun toString() = name
  companion object {
    private val NON_MODAL = ModalityState("NON_MODAL")
    private val ANY = ModalityState("ANY")
    @JvmStatic fun nonModal(): ModalityState = NON_MODAL
    @JvmStatic fun defaultModalityState(): ModalityState = NON_MODAL
    /**
     * This is always non-modal here, whereas the platform reports the modality of any open modal
     * dialog.
     */
    @JvmStatic fun current(): ModalityState = NON_MODAL
    @JvmStatic fun any(): ModalityState = ANY
  }
}

open class Application : ComponentManager() {

  val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
  /**
   * The state is ignored, so the runnable may run during a modal dialog, where the platform would
   * wait.
   */
  fun invokeLater(runnable: Runnable, state: ModalityState) = SwingUtilities.invokeLater(runnable)
  fun invokeLater(runnable: Runnable, state: ModalityState, expired: () -> Boolean) = SwingUtilities.invokeLater { if (!expired()) runnable.run() }
  fun invokeAndWait(runnable: Runnable) = if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)
  fun invokeAndWait(runnable: Runnable, state: ModalityState) = invokeAndWait(runnable)
  /**
   * This runs at once with no read lock, unlike the platform.
   */
  fun <T> runReadAction(computable: Computable<T>): T = computable.compute()
  fun runReadAction(runnable: Runnable) = runnable.run()
  fun <T> runWriteAction(computable: Computable<T>): T = computable.compute()
  fun runWriteAction(runnable: Runnable) = runnable.run()
  val defaultModalityState: ModalityState get() = ModalityState.nonModal()
  override fun toString() = "Application"
}

object ApplicationManager {
  private var application: Application = Application()
  @JvmStatic fun getApplication(): Application = application
  /** The host sets its application up once; tests may start a fresh one. */
  @JvmStatic fun setApplication(app: Application) { application = app }
}

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext) = !SwingUtilities.isEventDispatchThread()
  override fun dispatch(context: CoroutineContext, block: Runnable) = SwingUtilities.invokeLater(block)
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher
