// Stand-in for the IDE host's status bar progress panel (com.intellij.openapi.wm.impl.status): the client
// property that marks the content of a balloon that only stands in for one.
package com.intellij.openapi.wm.impl.status

object InfoAndProgressPanel {
  const val FAKE_BALLOON: String = "FAKE_BALLOON"
}
