// Stand-in for the IDE host's splitter (com.intellij.ui): two components side by side or one above the other.
package com.intellij.ui

import javax.swing.JPanel

open class JBSplitter : JPanel()
