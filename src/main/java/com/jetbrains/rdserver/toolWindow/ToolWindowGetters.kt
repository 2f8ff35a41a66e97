package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.ContentManager
import javax.swing.JComponent

// The host's ToolWindow is a Java interface, read in Kotlin through property syntax (id, project, ...);
// these give the same reads on the Kotlin interface.
internal val ToolWindow.id: String get() = getId()
internal val ToolWindow.project: Project get() = getProject()
internal val ToolWindow.disposable: Disposable get() = getDisposable()
internal val ToolWindow.component: JComponent get() = getComponent()
internal val ToolWindow.contentManager: ContentManager get() = getContentManager()
internal val ToolWindow.isVisible: Boolean get() = isVisible()
internal val ToolWindow.stripeTitle: String get() = getStripeTitle()
internal val ToolWindow.isShowStripeButton: Boolean get() = isShowStripeButton()
