package com.android.studio.ml

import java.text.MessageFormat
import java.util.ResourceBundle

/** The texts of the resource bundle [name], such as `messages.SmlBundle`. */
open class MessageBundle(private val name: String) {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(name) }

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}

object SmlBundle : MessageBundle("messages.SmlBundle")
