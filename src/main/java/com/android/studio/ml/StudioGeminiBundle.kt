package com.android.studio.ml

import java.text.MessageFormat
import java.util.ResourceBundle

/** The texts of the new-project entry, from `messages/StudioGeminiBundle.properties`. */
object StudioGeminiBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.StudioGeminiBundle") }

  @JvmStatic fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
