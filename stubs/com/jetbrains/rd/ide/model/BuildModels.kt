// Stand-in for the generated build models (com.jetbrains.rd.ide.model): build events as the client shows them.
package com.jetbrains.rd.ide.model

enum class BuildResultKindModel { Success, Failure, Skipped, Other }
enum class MessageEventKind { Error, Warning, Info, Statistics, Simple }

data class BuildDescriptorModel(val id: Long, val title: String, val workingDir: String, val startTime: Long,
                                val activateToolWindowWhenAdded: Boolean?, val activateToolWindowWhenFailed: Boolean?, val autoFocusContent: Boolean?)
data class FilePositionModel(val path: String, val line: Int, val column: Int)

sealed class BuildEventModel {
  abstract val buildId: Long
  abstract val id: Long
  abstract val parentId: Long?
  abstract val eventTime: Long
  abstract val message: String
}

data class StartBuildEventModel(val descriptor: BuildDescriptorModel, val consoleId: TextControlId?, override val buildId: Long, override val id: Long,
                                override val parentId: Long?, override val eventTime: Long, override val message: String) : BuildEventModel()
data class StartEventModel(override val buildId: Long, override val id: Long, override val parentId: Long?, override val eventTime: Long, override val message: String) : BuildEventModel()
data class FinishBuildEventModel(val result: BuildResultKindModel, override val buildId: Long, override val id: Long, override val parentId: Long?,
                                 override val eventTime: Long, override val message: String) : BuildEventModel()
data class FinishEventModel(val result: BuildResultKindModel, override val buildId: Long, override val id: Long, override val parentId: Long?,
                            override val eventTime: Long, override val message: String) : BuildEventModel()
data class MessageEventModel(val kind: MessageEventKind, val group: String, val filePosition: FilePositionModel?, val details: String?, override val buildId: Long,
                             override val id: Long, override val parentId: Long, override val eventTime: Long, override val message: String) : BuildEventModel()
data class OutputBuildEventModel(val isStdOut: Boolean, override val buildId: Long, override val id: Long, override val parentId: Long?,
                                 override val eventTime: Long, override val message: String) : BuildEventModel()
data class ProgressBuildEventModel(val total: Long, val progress: Long, val unit: String, override val buildId: Long, override val id: Long,
                                   override val parentId: Long?, override val eventTime: Long, override val message: String) : BuildEventModel()
data class PlainBuildEventModel(override val buildId: Long, override val id: Long, override val parentId: Long?, override val eventTime: Long, override val message: String) : BuildEventModel()
