/*
 * Tests that the backend action data providers turn a project-view selection and a client session
 * into the data keys that actions read. Each test instance builds a temporary directory holding a
 * module, a `src` directory and an empty `A.kt`, and registers the providers on a disposable that
 * tearDown disposes. `collect` hands one DataSnapshot to every registered provider, and the
 * assertions read what those providers put into the shared CollectingDataSink. The tests cover the
 * keys set for a mixed selection, how write access gates the four clipboard and delete providers,
 * and what happens with no session.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.client.*
import com.intellij.openapi.module.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.*
import com.jetbrains.rdserver.actions.*
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.*
import java.nio.file.Files

class BackendProjectViewDataProviderTest {
  /**
   * Each test gets a fresh directory because JUnit 5 creates a new instance per test; tearDown
   * deletes it recursively.
   */
  private val root = Files.createTempDirectory("pv").toFile()
  private val project = Project("pv", root.path)
  /**
   * The `!!` fails the test at once if the local file system cannot find the file.
   */
  private fun vf(f: java.io.File) = LocalFileSystem.getInstance().findFileByIoFile(f)!!
  /**
   * The module is rooted at the temporary directory and added to the project's module list; the
   * first test expects it back as MODULE.
   */
  private val module = Module("main", project, listOf(vf(root))).also { ModuleManager.getInstance(project).modules.add(it) }
  private val dir = PsiDirectory(project, vf(root.resolve("src").apply { mkdirs() }))
  private val file = PsiFile(project, vf(root.resolve("src/A.kt").apply { writeText("") }))
  /**
   * Registration is tied to this disposable, so disposing it in tearDown removes the providers
   * before the next test registers them again.
   */
  private val disposable = Disposer.newDisposable().also { registerBackendActionDataProviders(it) }
  /**
   * These are the four providers that both tests check as a group.
   */
  private val providers = PlatformDataKeys.run { listOf(COPY_PROVIDER, CUT_PROVIDER, PASTE_PROVIDER, DELETE_ELEMENT_PROVIDER) }

  @AfterEach
  fun tearDown() { Disposer.dispose(disposable); root.deleteRecursively() }

  /**
   * When `type` is null, the session entry is null. Otherwise a new app session with id
   * `pv-<type>` opens the project. Each selected value is wrapped in a ProjectViewNode, keeping
   * the order it was passed in.
   */
  private fun collect(type: ClientType?, vararg values: Any) = CollectingDataSink().also { sink ->
    val known = mapOf(BackendDataKeys.PROJECT_SESSION.name to type?.let { ClientSessionsManager.openProject(ClientAppSession(ClientId("pv-$it"), it), project) },
                      BackendDataKeys.PROJECT_VIEW_SELECTION.name to BackendProjectViewSelection(values.map { ProjectViewNode(project, it) }))
    val snapshot = object : DataSnapshot {
      // The lookup is by key name, so any key not in `known` yields null.
      override fun <T> get(key: DataKey<T>) = known[key.name] as T?
    }
    BackendActionDataProvider.EP_NAME.extensionList.forEach { it.dataSnapshot(sink, snapshot) }
  }

  @Test
  fun `a file and a directory selected give files, psi, module, paste target, ide view`() {
    // The file is selected before the directory, so the single-valued keys below report the file,
    // and the paste target is the directory.
    val sink = collect(ClientType.CONTROLLER, file, dir)
    assertEquals(listOf(file.virtualFile, dir.virtualFile), sink.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY)!!.toList())
    assertEquals(file.virtualFile, sink.getData(CommonDataKeys.VIRTUAL_FILE))
    assertEquals(listOf(file, dir), sink.getData(LangDataKeys.PSI_ELEMENT_ARRAY)!!.toList())
    assertEquals(listOf(file, module, dir), listOf(sink.getData(LangDataKeys.PSI_ELEMENT), sink.getData(PlatformCoreDataKeys.MODULE), sink.getData(LangDataKeys.PASTE_TARGET_PSI_ELEMENT)))
    assertEquals(2, sink.getData(CommonDataKeys.NAVIGATABLE_ARRAY)!!.size)
    assertEquals(listOf(dir), sink.getData(LangDataKeys.IDE_VIEW)!!.getDirectories().toList())
    assertEquals(emptyList<ModuleGroup>(), sink.getData(ModuleGroup.ARRAY_DATA_KEY)!!.toList())
    // A selected ModuleGroup comes back in the group array, while a selection with no group gives
    // an empty array rather than null.
    assertEquals(listOf(ModuleGroup(listOf("group"))), collect(ClientType.CONTROLLER, ModuleGroup(listOf("group")), file).getData(ModuleGroup.ARRAY_DATA_KEY)!!.toList())
    assertTrue(providers.all { sink.getData(it) != null })
  }

  @Test
  fun `write access gates providers, a file pastes into its directory, no session sets nothing`() {
    val readOnly = collect(ClientType.GUEST_READ_ONLY, file, dir)
    // isSet tells a key set to null apart from one never set: a read-only guest gets each provider
    // key set, but with no value.
    assertTrue(providers.all { readOnly.isSet(it) && readOnly.getData(it) == null })
    // A lone file selected pastes into its parent: `A.kt` lives in `src`, so the target is `dir`.
    assertEquals(dir, collect(ClientType.GUEST, file).getData(LangDataKeys.PASTE_TARGET_PSI_ELEMENT))
    // Without a session, IDE_VIEW is not set at all.
    assertFalse(collect(null, file).isSet(LangDataKeys.IDE_VIEW))
  }
}
