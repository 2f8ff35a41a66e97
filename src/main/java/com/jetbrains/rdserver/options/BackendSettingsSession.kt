package com.jetbrains.rdserver.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.util.ActionCallback
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.TopComponentControllerModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle

/** The root of a session's settings pages: every page the storage holds. */
internal class BackendSessionConfigurableGroup(val storage: BackendConfigurablesStorage) : ConfigurableGroup {
  override val displayName: String get() = SplitBackendBundle.message("remote.settings.root.group")
  override val configurables: List<Configurable> get() = storage.configurables
}

internal fun createSessionGroup(storage: BackendConfigurablesStorage): ConfigurableGroup = BackendSessionConfigurableGroup(storage)

/**
 * The Settings that the session's pages find in their data context: pages are found by id in the session's
 * groups; selecting one asks the client to open it, and counts it among the pages an apply looks at.
 */
internal fun createMySettings(
  session: RemoteSettingsSession,
  @Suppress("UNUSED_PARAMETER") host: BackendRemoteSettingsHost,
  probablyChangedConfigurables: MutableSet<UnnamedConfigurable>,
  groups: List<ConfigurableGroup>
): Settings = object : Settings(groups) {
  private val storages get() = groups.mapNotNull { (it as? BackendSessionConfigurableGroup)?.storage }

  override fun find(id: String): Configurable? = storages.firstNotNullOfOrNull { it.getConfigurable(id) }

  override fun select(configurable: Configurable?): ActionCallback {
    val id = configurable?.let { c -> storages.firstNotNullOfOrNull { it.getId(c) } } ?: return ActionCallback().setRejected()
    probablyChangedConfigurables.add(configurable)
    session.selectConfigurable.fire(id)
    return ActionCallback.DONE
  }
}

/** Reports the top component's progress to the client while the component lives. */
internal fun createComponentController(
  model: TopComponentControllerModel,
  lifetime: Lifetime,
  @Suppress("UNUSED_PARAMETER") host: BackendRemoteSettingsHost
): Configurable.TopComponentController = object : Configurable.TopComponentController {
  override fun showProgress(start: Boolean) {
    lifetime.executeIfAlive { model.showProgress.set(start) }
  }
}

internal fun Configurable.asTopComponentProvider(): Configurable.TopComponentProvider? = this as? Configurable.TopComponentProvider
