// Stand-in for the IDE host's embedded browser (com.intellij.ui.jcef): the panel that holds its view.
package com.intellij.ui.jcef

import java.awt.BorderLayout
import javax.swing.JPanel

class JBCefBrowser {
  class MyPanel : JPanel(BorderLayout())
}
