// Stand-in for the rd platform's data context helper (com.jetbrains.rd.platform.util): the project a data context holds.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project

fun getProject(dataContext: DataContext): Project? = dataContext.getData(DataKey.create<Project>("project"))
