// Stand-in for Jewel's MimeType: the language of a code block, named after a markdown fence's info.
package org.jetbrains.jewel.foundation.code

@JvmInline
value class MimeType(val value: String) {
  /** This type without its parameters ("text/x-kotlin; charset=utf-8" gives "text/x-kotlin"). */
  fun base(): MimeType = MimeType(value.substringBefore(';').trim())

  /** The language's name as shown to users: "text/x-kotlin" gives "Kotlin". */
  fun displayName(): String = value.substringAfter('/').removePrefix("x-").replaceFirstChar { it.titlecase() }

  companion object {
    /** The type of a fenced block whose info string starts with [language], or null for none. */
    fun fromMarkdownLanguageName(language: String): MimeType? =
      language.trim().substringBefore(' ').lowercase().takeIf { it.isNotEmpty() }?.let { MimeType("text/x-$it") }
  }
}
