// Stand-in for the IDE host's data sinks and snapshots (com.intellij.openapi.actionSystem) and its data keys.
package com.intellij.openapi.actionSystem

import com.intellij.ide.CopyProvider
import com.intellij.ide.CutProvider
import com.intellij.ide.DeleteProvider
import com.intellij.ide.IdeView
import com.intellij.ide.PasteProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement

/** Read side: data already known when a provider is asked. */
interface DataSnapshot {
  operator fun <T> get(key: DataKey<T>): T?
}

/** Write side: a provider puts values, or suppliers computed on request. */
interface DataSink {
  fun <T : Any> set(key: DataKey<T>, data: T?)
  fun <T : Any> lazy(key: DataKey<T>, data: () -> T?)
}

/** The host's sink: collects what providers put (a later put replaces an earlier one) and serves it as a context. */
class CollectingDataSink : DataSink, DataContext {
  private val suppliers = LinkedHashMap<String, () -> Any?>()
  override fun <T : Any> set(key: DataKey<T>, data: T?) { suppliers[key.name] = { data } }
  override fun <T : Any> lazy(key: DataKey<T>, data: () -> T?) { suppliers[key.name] = data }
  fun isSet(key: DataKey<*>): Boolean = key.name in suppliers
  override fun getData(dataId: String): Any? = suppliers[dataId]?.invoke()
}

object CommonDataKeys {
  @JvmField val NAVIGATABLE_ARRAY: DataKey<Array<Navigatable>> = DataKey.create("NavigatableArray")
  @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
}

object PlatformCoreDataKeys {
  @JvmField val MODULE: DataKey<Module> = DataKey.create("module")
}

object PlatformDataKeys {
  @JvmField val COPY_PROVIDER: DataKey<CopyProvider> = DataKey.create("copyProvider")
  @JvmField val CUT_PROVIDER: DataKey<CutProvider> = DataKey.create("cutProvider")
  @JvmField val PASTE_PROVIDER: DataKey<PasteProvider> = DataKey.create("pasteProvider")
  @JvmField val DELETE_ELEMENT_PROVIDER: DataKey<DeleteProvider> = DataKey.create("deleteElementProvider")
  @JvmField val VIRTUAL_FILE_ARRAY: DataKey<Array<VirtualFile>> = DataKey.create("virtualFileArray")
}

object LangDataKeys {
  @JvmField val IDE_VIEW: DataKey<IdeView> = DataKey.create("IDEView")
  @JvmField val PSI_ELEMENT: DataKey<PsiElement> = DataKey.create("psi.Element")
  @JvmField val PSI_ELEMENT_ARRAY: DataKey<Array<PsiElement>> = DataKey.create("psi.Element.array")
  @JvmField val PASTE_TARGET_PSI_ELEMENT: DataKey<PsiElement> = DataKey.create("psi.pasteTargetElement")
  @JvmField val MODULE_CONTEXT: DataKey<Module> = DataKey.create("context.Module")
  @JvmField val MODULE_CONTEXT_ARRAY: DataKey<Array<Module>> = DataKey.create("context.Module.Array")
}
