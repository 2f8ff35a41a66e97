// Stand-in for the IDE host's borders (com.intellij.ui.border): a titled border with inner and outer
// insets, and a border known by name.
package com.intellij.ui.border

import java.awt.Insets
import javax.swing.border.Border
import javax.swing.border.TitledBorder

class IdeaTitledBorder(title: String, indent: Int, val outsideInsets: Insets) : TitledBorder(title) {
  val insideInsets: Insets = Insets(0, indent, 0, 0)
}

class NamedBorder(val name: String, private val delegate: Border) : Border by delegate
