package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.BePopupHostModel
import com.jetbrains.rd.ide.model.bePopupHostModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.protocol

/**
 * The popup model of a client session: the popups and balloons the backend shows on that client.
 * Popups and balloons nest their lifetimes in this service, so they end with the session.
 */
class BackendPopupModelHost(session: ClientAppSession) : LifetimedService() {
  companion object {
    fun getInstance(session: ClientAppSession): BackendPopupModelHost = session.service()
  }

  val uiModel: BePopupHostModel = session.protocol.bePopupHostModel
}
