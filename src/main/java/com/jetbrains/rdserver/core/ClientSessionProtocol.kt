package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.util.Key
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.ProjectModel

/** The rd protocol of the client connection behind this session. */
val ClientAppSession.protocol: IProtocol get() = rdProtocol

@JvmName("protocolOf")
fun ClientAppSession.getProtocol(): IProtocol = protocol

private val PROJECT_MODEL_KEY = Key.create<ProjectModel>("rdserver.projectModel")

/** The protocol model of this session's project, one per client and project. */
val ClientProjectSession.protocolModel: ProjectModel
  get() = synchronized(this) { getUserData(PROJECT_MODEL_KEY) ?: ProjectModel(project.getName()).also { putUserData(PROJECT_MODEL_KEY, it) } }
