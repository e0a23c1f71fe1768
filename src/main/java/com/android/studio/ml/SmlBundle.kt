package com.android.studio.ml

import java.text.MessageFormat
import java.util.ResourceBundle

/** The plug-in's user-visible texts, from `messages/SmlBundle.properties`. */
object SmlBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.SmlBundle") }

  @JvmStatic fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
