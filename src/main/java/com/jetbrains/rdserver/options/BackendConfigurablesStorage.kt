package com.jetbrains.rdserver.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableEP
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.ConfigurableGroupInfo
import com.jetbrains.codeWithMe.model.ConfigurableInfo
import java.util.concurrent.ConcurrentHashMap

/**
 * The host's settings pages for one remote settings session: the application's ones and, with a project, the
 * project's ones, by id. A page's configurable is created when it is first asked for, and kept.
 */
internal class BackendConfigurablesStorage(private val project: Project?) {
  private val registrations: List<ConfigurableEP> =
    Configurable.APPLICATION_CONFIGURABLE.extensionList +
    (if (project != null) Configurable.PROJECT_CONFIGURABLE.extensionList else emptyList())

  private val created = ConcurrentHashMap<String, Configurable>()

  val configurablesInfos: List<ConfigurableInfo> = registrations.map { ConfigurableInfo(it.id, it.displayName, it.groupId) }

  /** The top-level sections, each with the ids of its pages, in registration order. */
  val groupInfos: List<ConfigurableGroupInfo> = registrations
    .groupBy { it.groupId ?: OTHER_GROUP_ID }
    .map { (groupId, eps) -> ConfigurableGroupInfo(groupId, eps.map { it.id }) }

  val configurables: List<Configurable> get() = registrations.mapNotNull { getConfigurable(it.id) }

  fun getConfigurable(id: String): Configurable? {
    val registration = registrations.firstOrNull { it.id == id } ?: return null
    return created.computeIfAbsent(id) { registration.createConfigurable(project) }
  }

  fun getId(configurable: Configurable): String? = created.entries.firstOrNull { it.value === configurable }?.key

  companion object {
    private const val OTHER_GROUP_ID = "other"
  }
}
