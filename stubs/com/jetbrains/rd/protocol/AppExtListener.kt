// Stand-in for the rd platform's protocol extension listeners (com.jetbrains.rd.protocol): the host calls
// one when it created a model extension of a client session's protocol.
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.util.lifetime.Lifetime

interface AppExtListener<TParent : Any, TExtension : Any> {
  fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, parent: TParent, model: TExtension)
}
