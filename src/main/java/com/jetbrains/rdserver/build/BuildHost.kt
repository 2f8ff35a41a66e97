package com.jetbrains.rdserver.build

import com.intellij.build.events.BuildEvent
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.BuildEventModel
import com.jetbrains.rd.ide.model.TextControlId

/** The project's build side for the client: turns the build events of the project into their models. */
class BuildHost(private val project: Project) {
  fun toModel(event: BuildEvent, buildId: Any, consoleTextControlId: TextControlId? = null): BuildEventModel =
    event.toProtocolModel(project, buildId, consoleTextControlId)
}
