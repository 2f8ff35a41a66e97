// Stand-in for the IDE host's build events (com.intellij.build.events): what a build reports as it runs.
package com.intellij.build.events

import com.intellij.build.BuildDescriptor
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

interface BuildEvent {
  val id: Any
  val parentId: Any?
  val eventTime: Long
  val message: String
}

interface StartEvent : BuildEvent
interface StartBuildEvent : StartEvent { val buildDescriptor: BuildDescriptor }
interface FinishEvent : BuildEvent { val result: EventResult }
interface FinishBuildEvent : FinishEvent
interface OutputBuildEvent : BuildEvent { val isStdOut: Boolean }
interface ProgressBuildEvent : BuildEvent {
  val total: Long
  val progress: Long
  val unit: String
}

interface MessageEventResult { val details: String? }

interface MessageEvent : BuildEvent {
  enum class Kind { ERROR, WARNING, INFO, STATISTICS, SIMPLE }
  val kind: Kind
  val group: String
  val result: MessageEventResult
  fun getNavigatable(project: Project): Navigatable?
}

interface EventResult
interface SuccessResult : EventResult
/**
 * Failures are plain strings here; the host's FailureResult lists Failure objects carrying a
 * message and, optionally, an error.
 */
interface FailureResult : EventResult { val failures: List<String> }
interface SkippedResult : EventResult
