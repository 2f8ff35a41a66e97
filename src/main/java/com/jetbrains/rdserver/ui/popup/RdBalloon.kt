/*
 * Implements the platform Balloon interface without painting anything in Swing: show turns the
 * settings' content component into a BeBalloon model, attaches a position context and publishes it
 * into the session's beBalloons map under a per-instance id. The balloon closes when the model
 * fires hideWithResult, when its id is removed from the map, or when hide or dispose is called,
 * and every one of these paths ends in hideAndDispose. Each balloon owns a lifetime nested under
 * the popup model host, and that lifetime scopes all of its subscriptions and the converted
 * content. Trace messages come from a string table that the companion unpacks once and decodes one
 * slot at a time.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.ide.DataManager
import com.intellij.ide.ui.ShowingContainer
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.PositionTracker
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorGutterContext
import com.jetbrains.rd.platform.util.getProject
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings

import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ActionListener
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.JComponent
import javax.swing.JLayeredPane

/**
 * Several overrides ignore their arguments, for example setBounds, revalidate(tracker) and
 * setAnimationEnabled, and this suppression covers them.
 */
@Suppress("UNUSED_PARAMETER")
class RdBalloon(
  private val session: ClientAppSession,
  private val settings: RdBalloonSettings
) : Balloon {
  /**
   * State shared by all balloons in the JVM: the string tables, the logger and the id counter.
   */
  companion object {
    // Position-dependent XOR masks used while unpacking the string table
    private val SEGMENT_MASK = intArrayOf(40, 80, 105, 61, 29, 122, 61)

    // Key offsets chosen by the low byte of a stored string's first character
    private val KEY_PERMUTATION = intArrayOf(
      17, 234, 122, 189, 78, 10, 119, 217, 219, 104, 35, 92, 153, 42, 94, 129,
      114, 230, 43, 197, 36, 187, 159, 91, 175, 50, 141, 166, 190, 109, 251, 65,
      11, 31, 208, 71, 93, 183, 120, 158, 8, 51, 40, 170, 245, 112, 100, 168,
      221, 248, 3, 56, 9, 131, 24, 179, 95, 107, 7, 121, 118, 255, 48, 151,
      235, 105, 0, 162, 191, 169, 72, 18, 247, 207, 70, 68, 178, 86, 75, 21,
      73, 13, 161, 172, 62, 211, 223, 25, 115, 204, 203, 132, 136, 233, 140, 138,
      192, 160, 176, 229, 87, 111, 193, 212, 37, 253, 145, 88, 182, 81, 239, 196,
      242, 76, 134, 173, 106, 124, 202, 47, 52, 181, 1, 39, 150, 135, 89, 67,
      45, 26, 149, 19, 34, 213, 80, 185, 38, 194, 238, 152, 96, 44, 79, 126,
      6, 29, 103, 55, 102, 220, 250, 154, 163, 82, 61, 84, 97, 246, 53, 177,
      243, 139, 59, 143, 66, 146, 60, 231, 142, 28, 16, 254, 180, 90, 224, 32,
      58, 165, 20, 147, 236, 123, 205, 218, 240, 125, 15, 215, 14, 188, 174, 198,
      157, 222, 117, 214, 167, 49, 252, 244, 226, 41, 69, 137, 148, 216, 184, 186,
      113, 164, 155, 64, 63, 99, 156, 206, 101, 74, 199, 195, 225, 108, 209, 77,
      130, 171, 46, 249, 27, 232, 83, 201, 144, 54, 98, 110, 128, 30, 33, 57,
      210, 127, 23, 116, 200, 227, 5, 2, 22, 228, 237, 241, 12, 133, 85, 4
    )

    /**
     * This initializer reads SEGMENT_MASK, so that table must stay declared above this line, or
     * decodeStringTable would run while the mask array is still null.
     */
    private val encryptedStrings: Array<String?> = decodeStringTable()
    private val decryptedStrings = arrayOfNulls<String>(31)

    private val logger = logger<RdBalloon>()

    /**
     * incrementAndGet makes the first balloon's id 1, and ids are never reused while the class
     * stays loaded.
     */
    private val idCounter = AtomicInteger()

    // Each blob holds length-prefixed segments; the first segment's length is given separately
    private fun decodeStringTable(): Array<String?> {
      // The table has 31 slots, so the segments of both blobs together must not go past 31 or the
      // store below throws.
      val table = arrayOfNulls<String>(31)
      var count = 0
      // Each Triple holds a blob, the length of its first segment and a key used for every segment
      // in that blob.
      for ((blob, firstLength, key) in listOf(Triple("r\u000a3gG g\u0001r\u000cu\u0080\u000d\u00ac\u00aa*\u0017\u00f9\u00adD\u0095\u00cd9\u0014\u0017\u0011m\u0005gK\u00b0\u00c7\u00a87Jd\u00da\u00cf\u00b6\u009f/>\u00dd\u00c4n\u00b3\u00f9\u00f0\u00b0\u00f1T\u0082\u00c5+\u0098 \u00ef\u0080\u00105 \u00aa\u0024P\u00f0I\u00f3R\u009b9\u00c1lY\u00a6t2A\u0086\u0005\u0093A\u00a6\u0019G\u00ac\u00cf_\u0012\u00b7\u00ecHRV\u00c8YZ\u00c6-!h\u001c\u000e^\u00e4\u00e9\u00d9\u0008R\u00cf\u0091\u00ec\u00e3\u00a6\u00ff29\u00fd\u000bkAJ\u0080\u00f6m\u00a3\u0013\u000dilk\u0000\u00bev\u00f7,`t\u00be\u007fg\u00eb\u000d_\u0022?\u0097\u0018\u00100\u0091\u0089\u0015\u00fbI#\u008d\u00c6{\u000dc\u0099\u0016\u0000\u009a\u009a22\u000d\u00ca\u00dd@:{2\u00fc\u00c9\u00b8\u00f3\u00fc\u0022&\u00f4\u00e2\u001dA[?\u009cY_p\u0000\u0019\u0019\u0080k=W\u00b4\u0089\u001b\u0014A\u008e\u000d\u00d8m\u00c8\u00bc\u00c4r\u00ea\u00e3E\u00c7\u0084,\u00b0\u00a2\u00be\u00f1\u00e4\u001b\u00beo\u00f7\u00e5\u008bP\u00f3\u0001r\u0014\u00efW\u00f8\u00e6_\u00c9\u00e6h!l\u00a9\u00a7\u0098\u00b6\u00af\u0099\u008e\u0013\u0094\u0084\u001e\u00f4\u000b!\u00ffAa\u00d9\u009e\u00cac]\u008d\u00892\u00e5\u0095\u00cd\u0095\u00f3\u0089<\u008d\u00c8\u00ca9\u001c\u00c1J\u0083\u0097\u0001r\u0001r\u0001r\u000c\u00f1y\u00ee\u00a0\u00bc\u00fb\u00d5\u00c3\u00f5\u0003\u009e%\u0012\u0004\u00d7PukA/\u0094\u00aa\u00e9uxH\u0083\u00bcX\u00da\u0083\u0001\u00cb\u001e\u00ce\u00fb\u0009\u00f0@\u00f2E\u0089EHK;\u0019\u0012\u00d0\u00cb\u00d2|\u00b6\u0089\u00f0A\u00fe1\u00df\u000cy\u00c9iq!_\u0097\u0005\u00d8T\u00f2\u00b9hk\u00b5X+=o\u00be\u00fa\u00d19\u0080(\u00c0\u0011\u00e5\u00dc1\u00b1\u009dz\u0097\u00cbJ\u00d6\u00c17(}E%i\u00c3\u00a9y\u0017E\u0009\u00aa \u0010\u00db\u00e2\u0000\u001e\u000bG-w=\u00dd\u009d\u00aftg!t*\u00b5\u00aeP\u0011\u00a4{\u00bb\u00af\u0092\u00c3Gmq{\u0003.o\u00a3\u00e5\u00d8\u00da\u0096\u00d3G", 7, 119), Triple("}\u00bfD\u00c5B\u00e1e^\u009f%\u00a2\u0012s\u00b4\u00b2\u0000\u00b5V\u00e0\u0012(\u008f:\u001b\u0092=\u0006\u00cd\u000f\u00d2\u0080g\u00a5N\u00aa\u00eb\u00bd\u00eb\u00bdO-\u009e\u00f32\u001e\u00bf\u00c6\u00e9\u000ex\u009a\u0001\u005cl\u00864\u008c\u0019\u00afJ\u009b\u0085\u00e9G\u00bb\u0017v\u0010\u0008\u009f\u00f9\u00a8K\u0013\u000a\u0001%\u0018s;d\u00f0\u00b2Zo\u009as\u001a\u0019\u00dd\u009fC\u00915\u00f4Y\u0024Q\u00f8&t\u00aa\u0001%\u0001%\u00144\u0084\u00a8\u00a2\u008f#\u00a7\u0085\u00e9\u00bd\u009e\u00ce7/\u00cb=\u001br\u00c6^\u000at{\u000d9\u00f7\u00ff\u00ca2f\u00ac\u0017\u00fa\u00abU\u00e2\u0094\u0018\u00ab\u00c8\u00e7\u0000I\u00a272L\u001f\u0084\u00b2\u00a5!\u0080\u008ba4\u0092\u007f\u0014\u0018G\u001d\u000a\u0013Z6\u0012\u00bfy\u000dE\u00f3|@\u000e\u00db\u00d5\u00bb\u00afiDdu\u0018\u00a1\u00bew\u00ee<\u008f\u009b\u00f0\u0002\u009d\u0019\u0085\u000d\u00e0}\u00d8\u000eV\u0090q\u0089\u00e3l\u00d8", 28, 32))) {
        var position = 0
        var length = firstLength
        while (true) {
          // A length character that points past the end of the blob makes substring throw.
          val chars = blob.substring(position, position + length).toCharArray()
          for (j in chars.indices) {
            // The mask index restarts at each segment, so the ninth character of any segment (j =
            // 8) uses SEGMENT_MASK[1].
            chars[j] = (chars[j].code xor (key xor SEGMENT_MASK[j % 7])).toChar()
          }
          table[count++] = String(chars).intern()
          position += length
          // The loop stops only when a segment ends exactly at the end of the blob; otherwise the
          // next character is the length of the following segment. For example, a first segment of
          // 7 fills positions 0 to 6, position 7 gives the next length, and that segment starts at
          // 8.
          if (position >= blob.length) break
          length = blob[position].code
          position++
        }
      }
      return table
    }

    // Decodes a table entry on first use and caches the result
    private fun decryptString(slotCode: Int, cipherCode: Int, key: Int): String {
      // The slot comes from XORing the caller's code with the key and a constant, masked to 16
      // bits, and the result must fall in 0..30.
      val slot = (slotCode xor key xor 0x7932) and 0xffff
      // Once a slot is cached, later calls return it and ignore cipherCode and key.
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The shift is chosen by the low byte of the stored first character before any decoding.
      val shift = KEY_PERMUTATION[chars[0].code and 0xff]
      val mixed = cipherCode xor key
      // Both starting keys wrap into 0..255. For example, a low byte of 10 with a shift of 17
      // gives -7, which becomes 249.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      // Even and odd positions use separate running keys. After each character its key is rotated
      // right by 3 within 8 bits and XORed with the decoded character, so characters must be
      // decoded in order. For example, a key of 1 rotates to 32.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Interning and caching mean every caller of a slot shares one String instance.
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }

  /**
   * The session-wide map of published balloons, in which this balloon appears under
   * balloonRdMapId.
   */
  private val beBalloons = BackendPopupModelHost.getInstance(session).uiModel.beBalloons
  /**
   * Nested under the host's lifetime. Terminating it in hideAndDispose is what makes isDisposed
   * and wasFadedOut return true.
   */
  private val lifetimeDefinition: LifetimeDefinition = BackendPopupModelHost.getInstance(session).defineNestedLifetime()
  private val lifetime: Lifetime = lifetimeDefinition.lifetime

  /**
   * The id is taken when the balloon is constructed, not when it is shown, so a balloon that is
   * never shown still uses up a number.
   */
  private val balloonRdMapId: Int = idCounter.incrementAndGet()

  /**
   * Stays null until show builds the model, so revalidate does nothing before the balloon is
   * shown.
   */
  private var balloonBeModel: BeBalloon? = null

  override fun show(target: RelativePoint?, preferredPosition: Balloon.Position?) {
    show(PositionTracker.Static(target), preferredPosition)
  }

  override fun show(pane: JLayeredPane?) {
    // A null pane throws here. Otherwise the balloon is anchored at the pane's top-left corner.
    show(RelativePoint(pane!!, Point(0, 0)), Balloon.Position.above)
  }

  override fun showInCenterOf(component: JComponent?) {
    val size = component!!.size
    // Anchors at the center, so a 200x100 component gives Point(100, 50).
    show(RelativePoint(component, Point(size.width / 2, size.height / 2)), Balloon.Position.above)
  }

  override fun show(tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
    // The key is the low 32 bits of the Long literal.
    val key = 115325180057163L.toInt()
    logger.trace(decryptString(1013171100 + 43999, -1013171100 - 23162, key))
    // Content carrying either of these client properties is never published, and no listeners fire
    // for it.
    if (settings.content.getClientProperty(InfoAndProgressPanel.FAKE_BALLOON) != null) {
      logger.trace(decryptString(1013171100 + 43998, -1013171100 - 47454, key))
      return
    }

    if (settings.content.getClientProperty(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG) != null) {
      logger.trace(decryptString(1013171100 + 44001, 1013171100 + 37432, key))
      return
    }

    // Calling show again while the balloon is shown does nothing.
    if (isShown) {
      logger.trace(decryptString(1013171100 + 44000, -1013171100 - 40699, key))
      return
    }

    // A null tracker, or a tracker with no component, counts as visible.
    val visible = tracker?.component?.isVisible ?: true
    if (!visible) {
      logger.trace(decryptString(1013171100 + 44003, -1013171100 - 29916, key))
      return
    }

    // beforeShown listeners run before isShown is set and before any model exists.
    fireBeforeShown()
    isShown = true

    // The project is taken from the tracker component's data context. A null tracker passes a null
    // project to ShowingContainer.getInstance.
    val project = tracker?.component?.let {
      val dataContext = DataManager.getInstance().getDataContext(it)
      getProject(dataContext)
    }
    showingContainer = ShowingContainer.getInstance(project)
    // The content stays in this container until hideAndDispose removes it.
    showingContainer?.add(settings.content)

    // The content is converted under this balloon's lifetime, so its bindings end when the balloon
    // is hidden.
    val control = BeBehaviorControl(settings.content.toBeModel(
      TrackOptions(
        session,
        context = BeConversionContext.POPUP
      ), lifetime
    ))

    val beBalloon = BeBalloon(control, settings.toBeModel())
    // The context is set before the model is published, so the model already carries its position
    // when it is added to the map.
    enrichContext(beBalloon, tracker, preferredPosition)

    balloonBeModel = beBalloon

    // The model's result is passed on as isOk.
    beBalloon.hideWithResult.advise(lifetime) {
      val lambdaKey = 92877158903228L.toInt()
      logger.trace { decryptString(-1508877840 - 17751, -1508877840 - 13837, lambdaKey) + it }
      hideAndDispose(it)
    }

    // This runs for every add or remove of any balloon in the map, including this balloon's own
    // insertion below, but only removal of this balloon's id closes it.
    beBalloons.adviseAddRemove(lifetime) { addRemove, rdId, _ ->
      val lambdaKey = 93646442794371L.toInt()
      logger.trace {
        decryptString(-1024049910 - 51295, -1024180980 + 51563, lambdaKey) + addRemove +
        decryptString(-1024049910 - 51296, 1024180980 - 63119, lambdaKey) + rdId
      }

      if (rdId == balloonRdMapId && addRemove == AddRemove.Remove) {
        logger.trace { decryptString(-1024049910 - 51293, 1024180980 - 65449, lambdaKey) + rdId }

        hideAndDispose(false)
      } else {
        logger.trace(decryptString(-1024049910 - 51294, 1024049910 + 58781, lambdaKey))
      }
    }

    logger.trace {
      decryptString(1013171100 + 43989, 1013171100 + 35799, key) + balloonRdMapId +
      decryptString(1013171100 + 43988, 1013171100 + 37414, key)
    }
    // Both subscriptions are in place before the insertion, so a removal that follows it
    // immediately is still observed.
    beBalloons[balloonRdMapId] = beBalloon
    beBalloon.updateLayout.fire(Unit)
    // balloonShown is published on the application message bus only after the model is in the map.
    balloonListener.balloonShown(this)
  }

  /**
   * A publisher is looked up from the message bus on every access.
   */
  private val balloonListener: BalloonListener
    get() = ApplicationManager.getApplication().messageBus.syncPublisher(BalloonListener.TOPIC)

  private fun enrichContext(
    beBalloon: BeBalloon,
    tracker: PositionTracker<Balloon>?,
    preferredPosition: Balloon.Position?
  ) {
    // A null tracker, or a location that cannot be recalculated, leaves the context unset.
    if (tracker == null) return
    val point = tracker.recalculateLocation(this) ?: return
    val position = BeUtil.toBePosition(preferredPosition)

    // For a Static tracker the point's originalComponent is used; for any other tracker, the
    // tracker's own component.
    val component = if (tracker is PositionTracker.Static<Balloon>) point.originalComponent else tracker.component
    // For editor text, a point context is tried first. If it is not an editor context, the
    // editor's text control id is used, and a missing id leaves the context unset.
    if (component is EditorComponentImpl) {
      val context = BeBackendContextProvider.getPointContext(session, point, null)
      if (context is BePopupPositionEditorContext) {
        beBalloon.context.set(context)
      } else {
        val editor = component.editor
        val id = editor.getTextControlId() ?: return
        // Second attempt, editor popup that is anchored
        val popupAnchorPoint = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)
        // Without an anchor the context carries only the id and position. With an anchor, the
        // anchor's visual position is converted to a logical line, column and leansForward.
        val popupContext = if (popupAnchorPoint == null) {
          BePopupPositionEditorContext(id, position)
        } else {
          val anchorPosition = editor.visualToLogicalPosition(popupAnchorPoint)
          BePopupPositionEditorAnchorContext(
            BeEditorAnchor(
              anchorPosition.line,
              anchorPosition.column,
              anchorPosition.leansForward
            ),
            id,
            position
          )
        }
        beBalloon.context.set(popupContext)
      }
    }
    else if (component is EditorGutterComponentEx) {
      // A gutter whose editor is not an EditorImpl, or has no synchronizer or text control id,
      // leaves the context unset. The line is taken from the y of the point in the gutter.
      val editor = (component.editor as? EditorImpl) ?: return
      val synchronizer = BackendEditorHost.getSynchronizer(editor) ?: return
      val id = synchronizer.textControlId ?: return
      val line = editor.xyToLogicalPosition(point.originalPoint).line
      beBalloon.context.set(BePopupPositionEditorGutterContext(line, textControlId = id, position = position))
    }
    else {
      // For any other component a generic point context is used, and a null result leaves the
      // context unset.
      val context = BeBackendContextProvider.getPointContext(session, point, position = position)
      if (context != null) {
        beBalloon.context.set(context)
      }
    }
  }

  /**
   * Being a set, it ignores duplicate listeners, and copy-on-write lets a listener register during
   * a fire without breaking the iteration.
   */
  private val myPopupListeners: MutableCollection<JBPopupListener> = CopyOnWriteArraySet()
  /**
   * Always reports a zero size, and setBounds below ignores its argument.
   */
  override fun getPreferredSize(): Dimension {
    return Dimension(0, 0)
  }

  override fun setBounds(bounds: Rectangle?) {
  }

  override fun addListener(listener: JBPopupListener) {
    myPopupListeners.add(listener)
  }

  private fun fireBeforeShown() {
    for (listener in myPopupListeners) {
      listener.beforeShown(LightweightWindowEvent(this))
    }
  }

  /**
   * This runs after the lifetime has been terminated, so listeners already see isDisposed as true.
   */
  private fun fireOnClosed(isOk: Boolean) {
    for (listener in myPopupListeners) {
      listener.onClosed(LightweightWindowEvent(this, isOk))
    }
  }

  override fun hide() {
    logger.trace(decryptString(839372280 + 41965, 839372280 + 20772, 99055670135002L.toInt()))
    hideAndDispose(false)
  }

  override fun hide(ok: Boolean) {
    val key = 73149360782631L.toInt()
    logger.trace(decryptString(1772721750 + 44485, 1772721750 + 35418, key) + ok +
                 decryptString(1772721750 + 44484, 1772721750 + 33966, key))
    hideAndDispose(ok)
  }

  /**
   * Every close path funnels here. The isNotAlive guard makes a second call a no-op, and that
   * includes the re-entry from Disposer.dispose through dispose.
   */
  private fun hideAndDispose(isOk: Boolean) {
    val key = 40165826808744L.toInt()
    logger.trace(decryptString(-707384790 + 34912, 707384790 - 48248, key) + isOk)
    if (lifetimeDefinition.isNotAlive) {
      logger.trace(decryptString(-707384790 + 34913, 707384790 - 44764, key))
      return
    }

    logger.trace(decryptString(-707384790 + 34910, -707384790 + 30672, key))
    this.isShown = false
    this.showingContainer?.remove(settings.content)

    logger.trace(decryptString(-707384790 + 34911, -707384790 + 48883, key))
    // Terminating here ends the map subscription, so the removal below is not seen by this
    // balloon's own callback.
    lifetimeDefinition.terminate()

    fireOnClosed(isOk)

    logger.trace(decryptString(-707384790 + 34916, -707384790 + 28093, key) + balloonRdMapId +
                 decryptString(-707384790 + 34917, 707384790 - 29693, key))
    beBalloons.remove(balloonRdMapId)

    // This calls dispose, which comes back into hideAndDispose and returns at the guard.
    Disposer.dispose(this)
  }

  private var isShown = false
  private var showingContainer: ShowingContainer? = null

  override fun setAnimationEnabled(enabled: Boolean) {
    return
  }

  /**
   * Mirrors isShown, which only hideAndDispose resets.
   */
  override fun wasFadedIn(): Boolean {
    return isShown
  }

  /**
   * wasFadedOut and isDisposed both become true once the lifetime is terminated.
   */
  override fun wasFadedOut(): Boolean {
    return lifetime.isNotAlive
  }

  override fun isDisposed(): Boolean {
    return !lifetime.isAlive
  }

  override fun setTitle(title: String?) {
    // The title is stored in settings, which show converts into the model.
    settings.title = title
  }

  override fun dispose() {
    hideAndDispose(false)
  }

  override fun revalidate() {
    // Asks the published model to lay itself out again. The tracker overload ignores its new
    // tracker and does the same.
    balloonBeModel?.updateLayout?.fire(Unit)
  }

  override fun revalidate(tracker: PositionTracker<Balloon>) {
    balloonBeModel?.updateLayout?.fire(Unit)
  }

  private var myOnClickListener: ActionListener? = null

  /**
   * Replaces any earlier listener, and passing null clears it.
   */
  fun setOnClickListener(onClickListener: ActionListener?) {
    myOnClickListener = onClickListener
  }
}
