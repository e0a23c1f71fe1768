package com.google.aiplugin.rag

import java.text.MessageFormat
import java.util.ResourceBundle

/** The code search's texts, from `messages/RagIndexerBundle.properties`. */
object RagIndexerBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.RagIndexerBundle") }

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
