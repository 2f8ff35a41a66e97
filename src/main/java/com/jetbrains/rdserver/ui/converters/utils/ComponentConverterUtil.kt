/*
 * Converts Swing component state into Be* model controls and offers a few related UI helpers. The
 * base properties (visibility, enabled, focus, tooltip), insets, borders, size constraints and
 * mnemonic-bearing text are each copied onto a BeControl or BeAbstractText. Several methods take a
 * BeConversionContext, which decides whether borders and sizes are converted at all. The remaining
 * helpers dispatch a synthetic mouse click through the IDE event queue and decide whether a
 * component sits in a modal or settings-host window.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeInsight.codeVision.ui.popup.layouter.center
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.ClickListener
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.TimeReader
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withPreferredSize
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext

import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Insets
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent

import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import javax.swing.plaf.UIResource

import org.jetbrains.annotations.Nls

internal object ComponentConverterUtil {

    /**
     * A hidden component maps to invisibleState, so a caller can choose a visibility other than
     * Hidden for components Swing reports as invisible.
     */
    fun BeControl.initDefaultProperties(
        component: JComponent,
        invisibleState: ControlVisibility = ControlVisibility.Hidden
    ) {
        visible.set(component.getControlVisibility(invisibleState))
        enabled.set(component.isEnabled)
        focusable.set(component.isFocusable)
        tooltip.set(component.toolTipText)
    }

    fun Component.getControlVisibility(invisibleState: ControlVisibility = ControlVisibility.Hidden) : ControlVisibility =
        if (isVisible) ControlVisibility.Visible else invisibleState

    fun Insets.isEmpty(): Boolean =
        left == 0 && top == 0 && right == 0 && bottom == 0

    /**
     * Returns the receiver unchanged when all four insets are zero. JBInsets hold scaled values,
     * so they are descaled through BeUtil before the margin is built; plain Insets are passed
     * through as they are.
     */
    fun BeControl.withMargin(insets: Insets): BeControl =
        when {
            insets.isEmpty() -> this
            insets is JBInsets -> this.withMargin(
                BeMarginsBuilder.margin(
                    BeUtil.descale(insets.left),
                    BeUtil.descale(insets.top),
                    BeUtil.descale(insets.right),
                    BeUtil.descale(insets.bottom)
                )
            )
            else -> this.withMargin(
                BeMarginsBuilder.margin(
                    insets.left,
                    insets.top,
                    insets.right,
                    insets.bottom
                )
            )
        }

    fun Insets.toBeMargin(): BeMargin =
        BeMarginsBuilder.margin(left, top, right, bottom)

    fun String.toBeLabel(): BeLabel = BeLabel(false).apply {
        text.set(this@toBeLabel)
    }

    /**
     * Returns the control unchanged when doNotConvertBorder says so or the component has no
     * border. A titled border becomes a BeTitledBorder, with the left inside inset as its indent
     * and the outside insets as its margin. The two status bar widget named borders are dropped.
     * Any other border contributes only its insets, as a margin.
     */
    fun BeControl.withBorder(component: JComponent, conversionContext: BeConversionContext): BeControl {
        if (component.doNotConvertBorder(conversionContext)) {
            return this
        }

        val border = component.border ?: return this

        return when (border) {
            is IdeaTitledBorder ->
                this.withBorder(BeTitledBorder(border.title, border.insideInsets.left, border.outsideInsets.toBeMargin()))

            is NamedBorder -> {
                if ((border.name == JBUI.CurrentTheme.StatusBar.Widget.borderName())
                    || border.name == JBUI.CurrentTheme.StatusBar.Widget.iconBorderName()
                ) {
                    this
                } else {
                    this.withMargin(border.getBorderInsets(component))
                }
            }

            else ->
                this.withMargin(border.getBorderInsets(component))
        }
    }

    /**
     * Toolbars and editor components are always skipped. A JTree is skipped only in the
     * SCROLL_PANE context. Any other component is skipped only when it is invisible and the
     * context is TREE_GRID.
     */
    private fun Component.doNotConvertBorder(conversionContext: BeConversionContext): Boolean {
        if (this is ActionToolbar || this is EditorComponentImpl) {
            return true
        }

        if (this is JTree) {
            return conversionContext == BeConversionContext.SCROLL_PANE
        }

        return !isVisible && conversionContext == BeConversionContext.TREE_GRID
    }

    private fun BeConversionContext.shouldConvertSizeConstraints(): Boolean =
        this == BeConversionContext.POPUP || this == BeConversionContext.TREE_GRID

    /**
     * Applies only in the POPUP and TREE_GRID contexts. Each of the preferred, maximum and minimum
     * sizes is copied only when it was explicitly set and both dimensions are positive, so a
     * preferred size of 0x20 is ignored. The with* calls return a control, which is why the result
     * is chained through newControl.
     */
    fun BeControl.withSizeConstraints(component: JComponent, conversionContext: BeConversionContext): BeControl {
        fun Dimension.isNotEmpty() = width > 0 && height > 0

        if (!conversionContext.shouldConvertSizeConstraints()) return this

        var newControl = this
        if (component.isPreferredSizeSet && component.preferredSize.isNotEmpty()) {
            newControl = newControl.withPreferredSize(
                width = component.preferredSize.width,
                height = component.preferredSize.height
            )
        }
        if (component.isMaximumSizeSet && component.maximumSize.isNotEmpty()) {
            newControl = newControl.withMaxSize(
                width = component.maximumSize.width,
                height = component.maximumSize.height
            )
        }
        if (component.isMinimumSizeSet && component.minimumSize.isNotEmpty()) {
            newControl = newControl.withMinSize(
                width = component.minimumSize.width,
                height = component.minimumSize.height
            )
        }

        return newControl
    }

    /**
     * [text]            maybe with mnemonic
     * [mnemonicIndex]   the index of mnemonic, or less than zero
     */
    internal fun BeAbstractText.setTextFrom(
        @Nls text: String?,
        currentForeground: Color? = null,
        mnemonicIndex: Int = -1
    ) {
        // A null text becomes the empty string.
        var text = text ?: ""

        // process mnemonic-related data
        if (!text.startsWith(UIUtil.MNEMONIC, true)) {
            val beIndex = if (mnemonicIndex >= 0) mnemonicIndex else UIUtil.getDisplayMnemonicIndex(text)
            text = if (mnemonicIndex >= 0) text else UIUtil.removeMnemonic(text)
            shortcutIndex.set(beIndex)
        }

        // Only BeRichText and BeLabel receive the text; any other BeAbstractText is left without
        // it. Rich text carries the foreground only when getCustomForeground keeps it.
        when(this) {
            is BeRichText -> this.text.set(text.toRichText(currentForeground.getCustomForeground()))
            is BeLabel -> this.text.set(text)
        }
    }

    /**
     * Theme-supplied colors implement UIResource and yield null, so only explicitly assigned
     * foregrounds are passed on.
     */
    internal fun Color?.getCustomForeground(): Color? = when (this) {
        is UIResource -> null
        else -> this
    }

    /**
     * Prefers controlId and falls back to the string form of dataId when it is empty. The result
     * is the empty string when neither is present.
     */
    internal fun BeControl.getControlOrDataId() = controlId.value.ifEmpty {
        dataId.valueOrNull?.toString() ?: ""
    }


    /**
     * Builds a left-button click at the center of bounds, or at 0,0 when bounds is null. It is
     * timestamped with TimeReader and carries the given click count.
     */
    @Suppress("UnstableApiUsage")
    internal fun JComponent.sendSyntheticClick(clickCount: Int, bounds: Rectangle?) {
        val event = ClickListener.SyntheticClickEvent(
            this,
            TimeReader.currentTimeMillis(),
            InputEvent.BUTTON1_DOWN_MASK,
            bounds?.center?.x ?: 0,
            bounds?.center?.y ?: 0,
            clickCount,
            false,
            MouseEvent.BUTTON1
        )

        // Routed through the IDE event queue rather than dispatched on the component directly
        IdeEventQueue.getInstance().dispatchEvent(event)
    }

    /**
     * Returns false for a null component or one with no window ancestor. It returns true when the
     * window or any owner above it is a modal dialog. It also returns true when the window's root
     * pane has SETTINGS_HOST_WINDOW_KEY set to true.
     */
    internal fun isComponentInModalWindowLikeContext(component: Component?): Boolean {
        val window = component?.let { SwingUtilities.getWindowAncestor(it) } ?: return false

        if (isWindowOrItsAncestorModal(window)) return true

        val rootPane = (window as? RootPaneContainer)?.rootPane ?: return false
        return rootPane.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true
    }

    /**
     * Recurses up the owner chain. The first modal Dialog found yields true, and reaching a window
     * with no owner yields false.
     */
    internal fun isWindowOrItsAncestorModal(window: Window): Boolean {
        if (window is Dialog && window.isModal) {
            return true
        }

        return window.owner?.let { isWindowOrItsAncestorModal(it) } ?: false
    }
}
