// Stand-in for the IDE host's list updater (com.intellij.openapi.ui): replaces a popup list's items later.
package com.intellij.openapi.ui

interface GenericListComponentUpdater<T> {
  fun replaceModel(data: List<T>)
  fun paintBusy(paintBusy: Boolean)
}
