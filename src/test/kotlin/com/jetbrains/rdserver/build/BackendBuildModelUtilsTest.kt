/*
 * Checks that build events convert to protocol models: start, progress, output, file message and
 * finish events for one build. Ids come from the project's ThreadSafeIdHolder, so expected ids are
 * looked up with ids.getId on the same keys the events carry. A message without a parent must log
 * one error and still convert.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FilePosition
import com.intellij.build.events.MessageEvent.Kind
import com.intellij.build.events.impl.*
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.*
import java.io.File

class BackendBuildModelUtilsTest {
  private val project = Project("build")
  /**
   * The same key always maps to the same id in this holder, which is what lets the assertions
   * compute expected ids.
   */
  private val ids = project.getService(ThreadSafeIdHolder::class.java).also { it.getId("seed") }
  private val buildId = Any()

  @Test
  fun `events of one build convert to models`() {
    val console = TextControlId("doc", "console")
    val descriptor = DefaultBuildDescriptor(buildId, "Build", "/work", 5L).apply { isAutoFocusContent = true }
    val start = StartBuildEventImpl(descriptor, "s").toProtocolModel(project, buildId, console) as StartBuildEventModel
    // Start time 5 and isAutoFocusContent true carry over into the descriptor model.
    assertEquals(BuildDescriptorModel(ids.getId(buildId), "Build", "/work", 5L, false, true, true), start.descriptor)
    // The console id passes through unchanged, and both the build id and the start event's own id
    // are the id of buildId.
    assertEquals(listOf(console, ids.getId(buildId), ids.getId(buildId)), listOf(start.consoleId, start.buildId, start.id))

    val progress = ProgressBuildEventImpl("task", buildId, 6L, "c", 10, 3, "files").toProtocolModel(project, buildId) as ProgressBuildEventModel
    // Total 10 and progress 3 widen to Long; the event id comes from "task" and the parent id from
    // buildId.
    assertEquals(listOf(10L, 3L, ids.getId("task"), ids.getId(buildId)), listOf(progress.total, progress.progress, progress.id, progress.parentId))
    assertTrue((OutputBuildEventImpl(buildId, "out\n", true).toProtocolModel(project, buildId) as OutputBuildEventModel).isStdOut)

    // A real temporary file is used so the position model can carry its absolute path.
    val file = File.createTempFile("Main", ".kt").apply { deleteOnExit() }
    val error = FileMessageEventImpl("task", Kind.ERROR, "compiler", "boom", "details", FilePosition(file, 3, 4))
    val message = error.toProtocolModel(project, buildId) as MessageEventModel
    assertEquals(MessageEventModel(MessageEventKind.Error, "compiler", FilePositionModel(file.absolutePath, 3, 4), "details",
      start.buildId, message.id, ids.getId("task"), message.eventTime, "boom"), message)
    // Converting the same event again yields the same id.
    assertEquals(message.id, error.toProtocolModel(project, buildId).id)

    val finish = FinishBuildEventImpl(buildId, null, 9L, "failed", FailureResultImpl()).toProtocolModel(project, buildId)
    // FailureResultImpl maps to Failure, and the finish event reuses the build's id and the start
    // event's id.
    assertEquals(FinishBuildEventModel(BuildResultKindModel.Failure, start.buildId, start.id, null, 9L, "failed"), finish)
  }

  @Test
  fun `a message without parent logs an error, parent id of 0`() {
    var errors = 0
    val listener = { r: Logger.Record -> if (r.level == Logger.Level.ERROR) errors++ }
    Logger.listeners.add(listener)
    val model = try { MessageEventImpl(null, Kind.WARNING, "g", "m", null).toProtocolModel(project, buildId) as MessageEventModel }
                finally { Logger.listeners.remove(listener) }
    // A null parent logs exactly one ERROR and falls back to the id of 0; WARNING becomes Warning,
    // and a plain message has no file position.
    assertEquals(1, errors)
    assertEquals(listOf(ids.getId(0), MessageEventKind.Warning, null), listOf(model.parentId, model.kind, model.filePosition))
  }
}
