// Stand-in for the rd platform's project ids (com.jetbrains.rd.platform): a project's id is its name.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdProjectId

fun Project.getRdProjectId(): RdProjectId = RdProjectId(getName())
