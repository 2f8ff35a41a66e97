// Stand-in for the IDE host's scroll pane (com.intellij.ui.components).
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane

open class JBScrollPane(view: Component? = null) : JScrollPane(view)
