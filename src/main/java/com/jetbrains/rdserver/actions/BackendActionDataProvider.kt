package com.jetbrains.rdserver.actions

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rdserver.projectView.providers.BackendProjectViewDataProvider

/** Adds data for a client's action from what the backend knows of it (see [BackendDataKeys]). */
interface BackendActionDataProvider {
  fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<BackendActionDataProvider> = ExtensionPointName.create("com.jetbrains.rdserver.backendActionDataProvider")
  }
}

/** The plugin's own providers; the host registers them when it loads the plugin. */
fun registerBackendActionDataProviders(parent: Disposable) {
  BackendActionDataProvider.EP_NAME.point().registerExtension(BackendProjectViewDataProvider(), parent)
}
