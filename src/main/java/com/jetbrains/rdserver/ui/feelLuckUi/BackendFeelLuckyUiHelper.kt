package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service

/** Lets the host build its own (component) popups for a client session. */
class BackendFeelLuckyUiHelper(private val session: ClientAppSession) {
  companion object {
    fun getInstance(session: ClientAppSession): BackendFeelLuckyUiHelper = session.service()
  }

  /** Runs the host's popup creation on behalf of the session's client. */
  fun <T> allowComponentPopup(create: () -> T): T = ClientId.withClientId(session.clientId, create)
}
