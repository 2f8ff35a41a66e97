/*
 * Publishes and maintains the backend half of a remote settings dialog for one client session,
 * stored in the protocol's remote settings model under a key built from the project. bind runs a
 * first refresh on the EDT and then listens for plugin loads and unloads, each of which asks
 * requestRefresh to rebuild the session. A new session links every configurable model the client
 * opens to a local Configurable: its Swing component is created once, cached by identity, and
 * transferred to the client, while apply, reset and isModified requests run under the local client
 * id. The session's apply and cancel signals apply the changed configurables and then dispose
 * every cached component. Log texts, the window key name and bundle keys are stored encoded and
 * turned back into text only when first requested.
 */
package com.jetbrains.rdserver.options

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.DataManager
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.ConfigurableCardPanel
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.options.newEditor.SettingsTreeView
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.EmptyConfigurableComponentContent
import com.jetbrains.codeWithMe.model.RemoteSettingsModel
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.TopComponentControllerModel
import com.jetbrains.codeWithMe.model.TopComponentModel
import com.jetbrains.codeWithMe.model.remoteSettingsModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All subscriptions, coroutines and data providers created here are bounded by lifetime, so
 * terminating it stops refreshes and unregisters everything.
 */
class BackendRemoteSettingsHost(private val lifetime: Lifetime, private val project: Project?, private val session: ClientAppSession) {
  companion object {
    /**
     * Table of 29 strings unpacked from two segments; the int array is the seed table that
     * EncodedStrings indexes by a character's low byte, and the last value is mixed into every
     * index, so every get call must produce an index from 0 to 28.
     */
    private val STRINGS = EncodedStrings(
        unpackStrings(29, intArrayOf(119, 86, 60, 67, 90, 84, 107), Triple("\u00145_ 97\u0008\u0014\u0001\u0014\u0001\u0014,_a\u0019\u00d28\u00b0\u0006\u00d8\u009b\u0094\u00c7\u0089*+\u00acM\u00e3w\u008d;Ws\u00ecO\u00e1\u0099%N\u009fWU>\u00ee*\u0010b\u0003=\u00fa\u00deg\u0098\u00dcH.\u000e\u00db\u00d9\u00c8\u00f26\u00dalL\u00b6\u00c6\u00e2\u00d9\u008f3g\u0091\u0022-\u009eoh\u0010V\u00a1\u00dd\u0014(\u008a\u00b4\u00e3\u00e1\u00d5O\u0012\u00d2\u00b2\u00aaG\u008dww\u00b7\u00d1Ad1#O|ZFdL&\u009e\u00ff\u009c\u00cb\u0092\u00aaZ\u00c3\u00bc\u00bc\u009aH\u00809\u00c8\u00a4@p\u0094@\u00e5\u00fc\u00f6\u001e\u00a7\u00b2\u009e\u000f\u00ecV\u00c3\u00a7\u0019*\u0014b\u00e30+^\u00b32\u00d7\u00ab\u00e2\u00c6\u0095\u00f76T\u00d1\u00b1u\u0002\u00af\u0093\u00fd\u00e4HX\u0004\u00d4[\u00a8\u00e8\u00c4NoF\u0082\u0094\u00a4\u00d8\u0015b\u00df,h\u00a5\u0013`\u00d8\u00f6\u00b2\u0009\u00a7\u00ef\u00ce\u00d5o\u00fa\u00ee\u0001\u0014&\u00af\u0097\u00c9A\u00f0\u0007\u009aJJs\u00c9e\u0024\u00bf\u0019\u009f\u00dcy\u00a0py\u00b9\u00a2\u009b\u00e0w\u0086\u0002e[}\u00b2Yq\u0008\u008bQ\u009b\u0001\u0014\u0014\u00ac\u0017s\u00cd\u00d4\u00a4\u007fL\u0090\u008b\u0015Y\u0099g\u00c7}b\u0081\u00e5C\u000c\u0009j#\u00af\u0003\u0086\u0093\u0097\u00dc\u00a0N8\u0014\u00ff\u0007\u00fd\u0002\u00d81\u00f7=\u00a68\u0017l\u00a0\u00900\u008f\u0018m\u00aa+", 8, 78), Triple("\u0081\u0098\u0002\u00e6\u0088\u00da\u000e\u000a\u00f2H7\u0015#\u000c\u00abw\u0089\u0088\u00b9/\u00aa2;\u0093\u009a\u00f7\u00d0V\u00b3%r\u00b6{\u0010Q\u0008\u00ed\u00f4u\u0098\u00a1\u0007\u0014L\u0098/I\u001c\u00fa\u00ad /\u0011j%\u000cWS\u00858#\u001b\u0002\u00e3ky\u00d5\u00a9O\u00fd\u00ef\u00a0\u00ac'\u0086\u00dem\u00bd3\u008c\u0095\u00b0e\u001cx5\u009c\u00ba\u00f5\u00d7\u0095\u00ff\u0004j\u00af\u00e9G\u0081\u00da\u00f7\u0009\u00c4\u00e9\u009e2\u00c9eI\u00ce\u00fd\u00ec2\u0024XP\u0098\u0016uB\u0085M\u0006<\u00ef#O\u00d8\u00db\u00dc)\u00a1\u00ed2\u00b2\u005cu\u00fb\u00cc\u00ab\u00ac\u00f8\u00a7\u0091\u008b&F\u001e\u00e8\u00b2*.\u00d3\u0004TVX\u00057(]\u00cd\u00e3>\u00e01\u00dfw4Z\u00fc\u00f9>^\u0017\u00c8\u00d7H\u0093\u00b1\u00a0\u008d\u00bb\u00e9.\u00ae\u0024\u00b4s\u00d0\u00e2\u00fd\u009c&(\u0089\u0081+\u000a>\u00e8f\u0005\u0015\u0082\u00a8\u0008\u0082\u0091\u00f8\u0089\u00efb]\u00a3\u00a4\u00dd/s\u00ad\u00e9)\u00cb\u00e6(\u0013\u00b1\u0018\u0084\u00a2\u00f1\u0084\u0001S\u0001S\u0001S\u0001S\u0001S,\u005c\u00c4\u0018\u001f\u009c\u009f6\u00d7Xu\u000c\u00efr\u005c7\u00d5\u00a1\u0088U&r\u00d2/\u0092\u00b2\u0094\u00cb\u0014\u00c5,\u00d1\u00b0\u00ec\u00d2V\u00fd\u00eb\u00b3\u0096\u0010\u0015*\u00bb\u00c9", 11, 9)),
        intArrayOf(
            213, 24, 176, 40, 94, 175, 118, 178, 28, 123,
            215, 17, 115, 71, 6, 67, 214, 170, 254, 112,
            119, 153, 61, 252, 78, 210, 95, 218, 96, 179,
            47, 137, 37, 83, 82, 140, 101, 80, 107, 26,
            240, 227, 147, 60, 207, 84, 223, 136, 74, 33,
            54, 182, 235, 130, 129, 106, 194, 36, 238, 143,
            13, 229, 181, 18, 220, 44, 12, 231, 89, 38,
            247, 233, 108, 46, 206, 99, 193, 212, 79, 224,
            244, 10, 173, 16, 201, 69, 149, 49, 166, 43,
            174, 245, 205, 15, 221, 59, 11, 102, 189, 158,
            50, 152, 208, 180, 177, 116, 183, 66, 48, 246,
            138, 243, 3, 35, 186, 63, 159, 87, 185, 39,
            51, 191, 19, 157, 5, 22, 42, 58, 242, 236,
            1, 4, 209, 217, 103, 128, 160, 167, 34, 253,
            75, 154, 113, 110, 30, 198, 81, 122, 117, 76,
            21, 141, 134, 62, 225, 41, 164, 27, 0, 133,
            53, 86, 202, 98, 65, 127, 131, 239, 200, 195,
            52, 109, 125, 250, 23, 45, 142, 172, 171, 197,
            196, 232, 241, 192, 2, 57, 25, 7, 90, 144,
            132, 145, 31, 161, 150, 111, 14, 203, 72, 211,
            234, 255, 162, 55, 156, 237, 222, 92, 249, 29,
            93, 155, 248, 187, 146, 97, 121, 226, 104, 64,
            73, 168, 184, 91, 20, 251, 32, 151, 56, 9,
            165, 188, 88, 169, 204, 70, 190, 100, 77, 105,
            135, 199, 163, 124, 219, 114, 68, 120, 216, 126,
            230, 85, 228, 148, 139, 8
        ),
        0xfffff560.toInt()
    )

    /**
     * Marker set to true on the root pane of the dialog that holds a transferred configurable
     * component (see createComponent), letting other code tell that window apart.
     */
    val SETTINGS_HOST_WINDOW_KEY = @Suppress("UnstableApiUsage") Key.create<Boolean>(
        STRINGS.get(-1428898795, 1428882909, 131109600577903L.toInt()))
    private val LOG = Logger.getInstance(BackendRemoteSettingsHost::class.java)
  }

  // Strings used while building a new session; decoded on first use.
  private object SessionStrings {
    /**
     * A second, two-entry table that is built only when SessionStrings is first touched, which
     * happens at the end of createNewSession.
     */
    private val STRINGS = EncodedStrings(
        unpackStrings(2, intArrayOf(15, 13, 9, 13, 31, 54, 84), Triple("B*e\u00f8\u0004\u00ef\u0019\u00d3S\u0092\u00d4-q\u000e\u0000\u0089\u00f3\u00a8r\u0007\u008f\u0024\u00be\u008b\u00b3S3\u0009#", 29, 79)),
        intArrayOf(
            32, 3, 40, 235, 79, 25, 180, 132, 69, 12,
            9, 101, 141, 218, 20, 207, 116, 35, 254, 198,
            199, 38, 18, 203, 241, 61, 82, 124, 103, 2,
            177, 117, 243, 200, 5, 201, 240, 47, 238, 138,
            31, 133, 29, 120, 92, 77, 55, 85, 221, 172,
            255, 119, 11, 247, 34, 108, 173, 27, 84, 231,
            100, 175, 130, 104, 139, 206, 52, 153, 242, 165,
            23, 195, 163, 126, 142, 222, 249, 166, 251, 239,
            192, 42, 194, 24, 128, 80, 189, 76, 43, 205,
            122, 155, 118, 136, 26, 71, 140, 66, 58, 33,
            152, 121, 89, 146, 223, 213, 182, 188, 70, 169,
            56, 187, 74, 127, 81, 111, 181, 150, 209, 219,
            15, 135, 8, 54, 253, 202, 13, 65, 233, 212,
            170, 1, 93, 228, 157, 83, 10, 147, 137, 114,
            215, 106, 7, 197, 211, 214, 36, 95, 179, 41,
            39, 90, 154, 105, 237, 62, 164, 252, 110, 183,
            244, 227, 99, 171, 17, 72, 246, 22, 250, 229,
            190, 144, 125, 97, 107, 96, 67, 208, 230, 16,
            245, 4, 148, 156, 94, 236, 6, 225, 220, 98,
            44, 191, 112, 158, 51, 174, 75, 28, 37, 46,
            151, 161, 216, 196, 232, 129, 19, 193, 21, 186,
            49, 185, 73, 59, 176, 162, 248, 91, 53, 149,
            50, 14, 226, 109, 178, 57, 48, 102, 159, 87,
            78, 184, 30, 115, 224, 234, 63, 45, 134, 60,
            204, 210, 167, 88, 86, 123, 113, 64, 0, 145,
            143, 168, 217, 68, 131, 160
        ),
        0x3dff
    )

    /**
     * Same contract as EncodedStrings.get: selector and salt pick the entry, key and salt unmask
     * it.
     */
    fun get(selector: Int, key: Int, salt: Int): String = STRINGS.get(selector, key, salt)
  }

  /**
   * Identifies this host's entry in model.remoteSettingsSessions; without a project the key wraps
   * a null id.
   */
  private val key = RemoteSettingsSessionKey(project?.getRdProjectId())
  /**
   * A getter, so every access reads the model through the session's current protocol instead of
   * holding one reference.
   */
  private val model: RemoteSettingsModel get() = session.getProtocol().remoteSettingsModel

  /**
   * True from the moment a refresh task is queued until that task starts, so a burst of plugin
   * events queues a single refresh.
   */
  private val isRefreshRequested = AtomicBoolean(false)

  /**
   * Keyed by reference identity, so configurables that are equal() but distinct objects still get
   * separate components.
   */
  private val initializedConfigurables = IdentityHashMap<Configurable, JComponent?>()

  /**
   * Returns the cached component; a new one is built through ConfigurableCardPanel and cached only
   * when createIfNeeded is true, otherwise the result is null.
   */
  private fun getComponent(configurable: Configurable, createIfNeeded: Boolean): JComponent? {
    val existingComponent = initializedConfigurables[configurable]
    if (existingComponent != null) return existingComponent
    if (createIfNeeded) {
      return ConfigurableCardPanel.createConfigurableComponent(configurable).also { initializedConfigurables[configurable] = it }
    }
    else {
      return null
    }
  }

  /**
   * Every cached configurable releases its UI, and the map is emptied so the next dialog builds
   * fresh components.
   */
  private fun disposeComponents() {
    for (configurable in initializedConfigurables.keys) configurable.disposeUIResources()
    initializedConfigurables.clear()
  }

  /**
   * The first refresh finishes on the EDT before the plugin listener is connected, so plugin
   * changes during that first refresh do not queue another one; the connection is disposed when
   * lifetime ends.
   */
  fun bind(): Job = lifetime.coroutineScope.launch {
    withContext(Dispatchers.EDT) {
      refreshRemoteSettingsModel()
    }

    // Subscribing to changes of plugins (enabling/disabling or installing) to trigger refresh.
    val connection = ApplicationManager.getApplication().messageBus.connect(lifetime.createNestedDisposable())
    connection.subscribe(DynamicPluginListener.TOPIC, object : DynamicPluginListener {
      override fun pluginLoaded(pluginDescriptor: IdeaPluginDescriptor) {
        requestRefresh()
      }

      override fun pluginUnloaded(pluginDescriptor: IdeaPluginDescriptor, isUpdate: Boolean) {
        requestRefresh()
      }
    })
  }

  /**
   * Only the caller that flips the flag from false to true queues a task; the flag is cleared as
   * the task starts, so an event arriving while a refresh runs queues one more. Example: three
   * plugin events before the task runs produce one refresh.
   */
  private fun requestRefresh() {
    if (!isRefreshRequested.compareAndSet(false, true)) return
    lifetime.coroutineScope.launch(Dispatchers.EDT) {
      isRefreshRequested.set(false)
      refreshRemoteSettingsModel()
    }
  }

  /**
   * Session replacement happens in two steps: an existing session is first marked
   * plannedToDispose, and only once the client reports canBeDisposed as true does
   * onPlannedToDispose queue another refresh, which then takes the canBeDisposed branch and builds
   * the replacement. A refresh that finds plannedToDispose already set only logs, because the
   * handler registered earlier will finish the job.
   */
  private suspend fun refreshRemoteSettingsModel() {
    val salt = 122300340996511L.toInt()
    val settingsSession = model.remoteSettingsSessions[key]

    when {
      settingsSession == null -> {
        LOG.trace(STRINGS.get(-1147241220, -1147244697, salt))
        model.remoteSettingsSessions[key] = createNewSession()
      }
      settingsSession.canBeDisposed.value -> {
        LOG.trace(STRINGS.get(-1147241221, 1147246929, salt))
        model.remoteSettingsSessions[key] = createNewSession()
      }
      settingsSession.plannedToDispose.value -> {
        LOG.trace(STRINGS.get(-1147241223, 1147251349, salt))
      }
      else -> {
        LOG.trace(STRINGS.get(-1147241222, -1147267017, salt))
        settingsSession.plannedToDispose.set(true)
        settingsSession.canBeDisposed.advise(lifetime) {
          onPlannedToDispose(it)
        }
      }
    }
  }

  /**
   * Built on the Default dispatcher; a session that is not the controller gets an empty session
   * with no configurables or groups, so only the controller can edit settings.
   */
  private suspend fun createNewSession(): RemoteSettingsSession = withContext(Dispatchers.Default) {
    if (!session.isController) {
      return@withContext RemoteSettingsSession(emptyList(), emptyList())
    }
    val storage = BackendConfigurablesStorage(project)
    RemoteSettingsSession(storage.configurablesInfos, storage.groupInfos).apply {
      // Holds each configurable the client has opened in this dialog; apply checks exactly these,
      // and apply or cancel empties the set again.
      val probablyChangedConfigurables = mutableSetOf<UnnamedConfigurable>()
      val rootSpotlightGroup = createSessionGroup(storage)
      val settings = createMySettings(this@apply,
                                      this@BackendRemoteSettingsHost,
                                      probablyChangedConfigurables,
                                      listOf(rootSpotlightGroup))
      // Invisible panel whose data provider answers Settings.KEY with this session's settings, so
      // transferred components that look up Settings through the data context find it;
      // bracketIfAlive registers it only while lifetime is alive and removes it when lifetime
      // ends.
      val dataContextPanel = JPanel()
      lifetime.bracketIfAlive({
                                DataManager.registerDataProvider(dataContextPanel) {
                                  if (Settings.KEY.`is`(it)) {
                                    settings
                                  } else {
                                    null
                                  }
                                }
                              }, {
                                DataManager.removeDataProvider(dataContextPanel)
                              })
      // The client's apply applies the modified configurables and then disposes the components,
      // while cancel only disposes them, leaving unapplied edits discarded.
      apply.advise(lifetime) {
        onApply(this@BackendRemoteSettingsHost, probablyChangedConfigurables)
      }
      cancel.advise(lifetime) {
        onCancel(probablyChangedConfigurables, this@BackendRemoteSettingsHost)
      }

      val spotlightsManager = BackendSpotlightsManager(
          project,
          listOf(rootSpotlightGroup),
          this@apply,
          lifetime,
          this@BackendRemoteSettingsHost.lifetime.coroutineScope
      )

      // Called once for each configurable model the client adds, with a lifetime that ends when
      // that model is removed, so its subscriptions stop with it.
      configurablesModels.view(lifetime) { configurableLifetime: Lifetime, configurableId: String, configurableModel: ConfigurableModel ->
        onConfigurableAdded(
            storage,
            this@BackendRemoteSettingsHost,
            probablyChangedConfigurables,
            spotlightsManager,
            dataContextPanel,
            configurableLifetime,
            configurableId,
            configurableModel
        )
      }
      LOG.trace(SessionStrings.get(-1862949073, -1862934600, 6088400673488L.toInt()))
    }
  }

  private fun cleanupOnDialogClose(
      probablyChangedConfigurables: MutableSet<UnnamedConfigurable>,
      host: BackendRemoteSettingsHost
  ) {
    probablyChangedConfigurables.clear()
    host.disposeComponents()
  }

  /**
   * Apply must run before cleanup, because cleanup calls disposeUIResources on the very
   * configurables whose edits apply reads.
   */
  private fun onApply(
      host: BackendRemoteSettingsHost,
      probablyChangedConfigurables: MutableSet<UnnamedConfigurable>
  ) {
    host.applyChangesIfNeed(probablyChangedConfigurables)
    cleanupOnDialogClose(probablyChangedConfigurables, host)
  }

  private fun onCancel(
      probablyChangedConfigurables: MutableSet<UnnamedConfigurable>,
      host: BackendRemoteSettingsHost
  ) {
    cleanupOnDialogClose(probablyChangedConfigurables, host)
  }

  /**
   * An id the storage cannot resolve shows an error and is not added to the changed set, so apply
   * never visits it.
   */
  private fun onConfigurableAdded(
      storage: BackendConfigurablesStorage,
      host: BackendRemoteSettingsHost,
      probablyChangedConfigurables: MutableSet<UnnamedConfigurable>,
      spotlightsManager: BackendSpotlightsManager,
      dataContextPanel: JComponent,
      configurableLifetime: Lifetime,
      configurableId: String,
      configurableModel: ConfigurableModel
  ) {
    val configurable: Configurable? = storage.getConfigurable(configurableId)
    if (configurable == null) {
      host.showConfigurableNotFoundError(configurableId, configurableModel, configurableLifetime)
      return
    }

    probablyChangedConfigurables.add(configurable)

    host.initConfigurableModel(configurableModel,
                               configurable,
                               configurableLifetime,
                               spotlightsManager,
                               dataContextPanel)
  }

  /**
   * The component is created eagerly when the model arrives, under the local client id.
   * ConfigurationException from a per-configurable apply is logged and shown to the user; other
   * exceptions are not caught here.
   */
  private fun initConfigurableModel(
      configurableModel: ConfigurableModel,
      configurable: Configurable,
      configurableModelLifetime: Lifetime,
      spotlightsManager: BackendSpotlightsManager,
      dataContextPanel: JComponent
  ) {
    val configurableComponent = ClientId.withExplicitClientId(ClientId.localId) {
      getComponent(configurable, true)
    }
    configurableModel.apply.advise(configurableModelLifetime) {
      try {
        ClientId.withExplicitClientId(ClientId.localId) {
          configurable.apply()
        }
      }
      catch (e: ConfigurationException) {
        LOG.warn(e)
        showOnApplyExceptionMessage(e, configurable)
      }
    }
    configurableModel.reset.advise(configurableModelLifetime) {
      ClientId.withExplicitClientId(ClientId.localId) {
        configurable.reset()
      }
    }
    // checkIsModified is a request; the answer goes back through the isModified property, computed
    // under the local client id.
    configurableModel.checkIsModified.advise(configurableModelLifetime) {
      configurableModel.isModified.set(ClientId.withExplicitClientId(ClientId.localId) {
        configurable.isModified()
      })
    }
    // Each time the client supplies a non-null content component model, the cached Swing component
    // is transferred into it, bounded by that component's lifetime.
    configurableModel.contentComponent.viewNotNull(configurableModelLifetime) { componentLifetime: Lifetime, componentModel: ConfigurableComponent ->
      createComponent(
          componentModel,
          configurable,
          configurableComponent,
          componentLifetime,
          spotlightsManager,
          dataContextPanel
      )
    }
    // A top component is offered only for configurables that act as TopComponentProvider; for
    // others the top component model is left untouched.
    val topComponentProvider = configurable.asTopComponentProvider()
    if (topComponentProvider != null) {
      configurableModel.topComponentModel.viewNotNull(configurableModelLifetime) { componentLifetime: Lifetime, componentModel: TopComponentModel ->
        createComponent(
            componentModel,
            topComponentProvider,
            componentLifetime
        )
      }
    }
  }

  /**
   * The message comes from a bundle key with the id filled in; it is logged as an error and also
   * shown as a label in each content component the client supplies, so the client does not wait on
   * an empty page.
   */
  private fun showConfigurableNotFoundError(
      configurableId: String,
      configurableModel: ConfigurableModel,
      lifetime: Lifetime
  ) {
    val message = SplitBackendBundle.message(STRINGS.get(-2037168589, -2037166943, 53186617193307L.toInt()), configurableId)
    LOG.error(message)
    configurableModel.contentComponent.advise(lifetime) {
      if (it != null) {
        it.content.set(BeControlConfigurableComponentContent(label(message)))
      }
    }
  }

  /**
   * A null component, which getComponent returns when no component could be built, becomes empty
   * content rather than a transfer.
   */
  private fun createComponent(
      componentModel: ConfigurableComponent,
      configurable: Configurable,
      configurableComponent: JComponent?,
      lifetime: Lifetime,
      spotlightsManager: BackendSpotlightsManager,
      dataContextPanel: JComponent
  ) {
    if (configurableComponent == null) {
      componentModel.content.set(EmptyConfigurableComponentContent())
      return
    }
    spotlightsManager.installSpotlightPainter(configurableComponent, configurable, lifetime)
    val to = lifetime.createDirectTransferComponent(session, configurableComponent, dataContextPanel = dataContextPanel)
    // getWindowAncestor returns null when the component has no window, and the safe cast leaves
    // out windows that are not dialogs, so only a hosting JDialog is marked.
    val settingsWindow = SwingUtilities.getWindowAncestor(configurableComponent) as? JDialog
    settingsWindow?.rootPane?.putClientProperty(SETTINGS_HOST_WINDOW_KEY, true)
    componentModel.content.set(BeControlConfigurableComponentContent(to))
  }

  private fun createComponent(
      componentModel: TopComponentModel,
      topComponentProvider: Configurable.TopComponentProvider,
      lifetime: Lifetime
  ) {
    // The controller model is published to the client before the center component is built, and
    // the same controller is passed to the provider through createComponentController.
    val topComponentController = TopComponentControllerModel().also { componentModel.topComponentControllerModel.set(it) }
    val center = topComponentProvider.getCenterComponent(createComponentController(topComponentController, lifetime, this))
    val to = lifetime.createDirectTransferComponent(session, center)
    componentModel.topComponent.set(to)
  }

  /**
   * Each configurable in the set is checked with isModified; one that throws is counted, logged
   * and treated as unmodified. Only modified ones are applied: a ConfigurationException is shown
   * to the user and not counted, while any other Throwable is counted and logged.
   */
  private fun applyChangesIfNeed(probablyChangedConfigurables: MutableSet<UnnamedConfigurable>) {
    val salt = 40065747396199L.toInt()
    val callStart = System.currentTimeMillis()
    var isModifiedExceptions = 0
    var applyExceptions = 0
    val changedModifiedConfigurables = probablyChangedConfigurables
      .filter {
        try {
          ClientId.withExplicitClientId(ClientId.localId) {
            it.isModified()
          }
        }
        catch (t: Throwable) {
          isModifiedExceptions++
          LOG.error(t)
          false
        }
      }

    val isModifiedTime = System.currentTimeMillis()

    for (configurable in changedModifiedConfigurables) {
      try {
        ClientId.withExplicitClientId(ClientId.localId) {
          configurable.apply()
        }
      }
      catch (e: ConfigurationException) {
        LOG.warn(e)
        showOnApplyExceptionMessage(e, configurable)
      }
      catch (t: Throwable) {
        applyExceptions++
        LOG.error(t)
      }
    }
    val applyTime = System.currentTimeMillis()

    val isModifiedDuration = isModifiedTime - callStart
    val applyDuration = applyTime - isModifiedTime
    val modifiedMsg = StringBuilder()
      .append(STRINGS.get(2002506509, 2002490474, salt))
      .append(isModifiedDuration) // all time for UnnamedConfigurable::isModified in ms.
      .append(STRINGS.get(2002506508, -2002497731, salt))
      .append(applyDuration) // all time for UnnamedConfigurable::apply in ms.
      .append(STRINGS.get(2002506507, 2002492489, salt))
      .append(probablyChangedConfigurables.size) // changed configurables from session
      .append(STRINGS.get(2002506506, 2002504124, salt))
      .append(changedModifiedConfigurables.size) // applied configurables count
      .append(STRINGS.get(2002506505, 2002494482, salt))
      .append(isModifiedExceptions) // exceptions at UnnamedConfigurable::isModified
      .append(STRINGS.get(2002506504, 2002508283, salt)).append(applyExceptions) // exceptions at UnnamedConfigurable::apply
      .toString()

    // Logged level of the message depends on timeouts:
    //   - isModified time more than 100 ms is warning
    //   - apply time more than 1 second is warning
    val durationIsOk = isModifiedDuration <= 100 && applyDuration <= 1000
    // Example: isModified taking 40 ms and apply taking 1200 ms fails the second bound, so the
    // summary is logged as a warning with an extra prefix; exactly 100 ms and 1000 ms still count
    // as acceptable and go to trace.
    if (durationIsOk) {
      LOG.trace(modifiedMsg)
    }
    else {
      LOG.warn(STRINGS.get(2002506519, -2002513046, salt) + modifiedMsg)
    }
  }

  /**
   * A named Configurable gets a heading with its display name, and SettingsTreeView.prepareProject
   * supplies the project to anchor the dialog; any other configurable gets a generic heading.
   * Without an anchor the first project session's project is used, which can be null when there is
   * none.
   */
  private fun showOnApplyExceptionMessage(e: ConfigurationException, configurable: UnnamedConfigurable) {
    val salt = 121546847560179L.toInt()
    val message = HtmlBuilder()
    val anchor = if (configurable is Configurable) {
      message.append(SplitBackendBundle.message(STRINGS.get(726914178, 726901784, salt), configurable.displayName)).br()
      SettingsTreeView.prepareProject(null, configurable)
    }
    else {
      message.append(SplitBackendBundle.message(STRINGS.get(726914177, 726922291, salt))).br()
      null
    }

    message.append(e.messageHtml)
    val project = anchor ?: session.projectSessions.firstOrNull()?.project
    Messages.showMessageDialog(
        project, message.wrapWith(HtmlChunk.html()).toString(), e.title, Messages.getErrorIcon()
    )
  }

  /**
   * Receives the canBeDisposed values after a session was marked for disposal; false only logs,
   * and true queues the refresh that replaces the session.
   */
  private fun onPlannedToDispose(canBeDisposed: Boolean) {
    val salt = 15677130011967L.toInt()
    LOG.trace(STRINGS.get(-499384244, -499375669, salt) + canBeDisposed)
    if (canBeDisposed) {
      LOG.trace(STRINGS.get(-499384245, 499367334, salt))
      requestRefresh()
    }
  }
}

// Splits the packed data into chunks (each prefixed by its length) and unmasks every chunk.
private fun unpackStrings(count: Int, xorKey: IntArray, vararg segments: Triple<String, Int, Int>): Array<String?> {
  // Each segment is (data, length of its first chunk, mask base). After a chunk is read, the
  // character right after it gives the next chunk's length and is skipped by position++. Example:
  // in 8 characters with first length 3, characters 0 to 2 form the first chunk, character 3 holds
  // 4, characters 4 to 7 form the second, and position reaching 8 ends the segment.
  val strings = arrayOfNulls<String>(count)
  var next = 0
  // Chunks from every segment fill one array in order, so count must equal the total number of
  // chunks across segments.
  for ((data, firstLength, base) in segments) {
    var length = firstLength
    var position = -1
    while (true) {
      position++
      val chars = data.substring(position, position + length).toCharArray()
      for (j in chars.indices) {
        // A character is unmasked with base XOR a key entry chosen by its offset within the chunk
        // modulo 7, so offsets 0 and 7 use the same entry.
        chars[j] = (chars[j].code xor (base xor xorKey[j % 7])).toChar()
      }
      strings[next++] = String(chars).intern()
      position += length
      if (position >= data.length) break
      length = data[position].code
    }
  }
  return strings
}

// Strings kept in an encoded form; each one is decoded on first use and cached.
private class EncodedStrings(private val encoded: Array<String?>, private val seeds: IntArray, private val indexKey: Int) {
  private val decoded = arrayOfNulls<String>(encoded.size)

  /**
   * The index is the low 16 bits of selector XOR salt XOR indexKey; its text is decoded once,
   * cached in decoded, and returned as is on every later call.
   */
  fun get(selector: Int, key: Int, salt: Int): String {
    val index = (selector xor salt xor indexKey) and 0xffff
    if (decoded[index] == null) {
      val chars = encoded[index]!!.toCharArray()
      // The seed is chosen by the low byte of the stored first character, so the seed table needs
      // 256 entries.
      val seed = seeds[chars[0].code and 0xff]
      val mixed = key xor salt
      // Both starting keys are bytes of key XOR salt minus the seed, wrapped back into 0..255.
      // Example: a low byte of 5 with seed 12 gives -7, which becomes 249.
      var evenKey = (mixed and 0xff) - seed
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - seed
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate running keys; after each character its key is rotated
      // right by 3 within 8 bits and XORed with the decoded character, so each output depends on
      // all earlier characters of the same parity. Example: rotating 0x01 gives 0x20.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      decoded[index] = String(chars).intern()
    }
    return decoded[index]!!
  }
}
