/*
 * Loads the messages.SplitBackendBundle resources once, on first use, and fills a key's pattern
 * with the given parameters through MessageFormat.
 */
package com.jetbrains.rdserver

import java.text.MessageFormat
import java.util.ResourceBundle

/** The backend's user-visible messages, from messages/SplitBackendBundle.properties. */
object SplitBackendBundle {
  private const val BUNDLE = "messages.SplitBackendBundle"
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
