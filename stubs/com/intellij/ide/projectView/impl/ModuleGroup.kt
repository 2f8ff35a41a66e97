// Stand-in for the IDE host's module groups and module contexts of project view items (com.intellij.ide.projectView.impl).
package com.intellij.ide.projectView.impl

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

data class ModuleGroup(val groupPath: List<String>) {
  companion object {
    @JvmField val ARRAY_DATA_KEY: DataKey<Array<ModuleGroup>> = DataKey.create("moduleGroup.array.key")
  }
}

/** The module an item of the view stands for (a module node), if any. */
fun moduleContext(project: Project, value: Any?): Module? = (value as? Module)?.takeIf { it.project == project }

fun moduleContexts(project: Project, values: Array<Any>): List<Module> = values.mapNotNull { moduleContext(project, it) }
