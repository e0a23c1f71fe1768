// Stand-in for Jewel's MimeType: the language of a code block, named after a markdown fence's info.
package org.jetbrains.jewel.foundation.code

@JvmInline
value class MimeType(val value: String) {
  /** Without parameters: "text/x-kotlin; charset=utf-8" gives "text/x-kotlin". */
  fun base(): MimeType = MimeType(value.substringBefore(';').trim())

  /** "text/x-kotlin" gives "Kotlin". */
  fun displayName(): String = value.substringAfter('/').removePrefix("x-").replaceFirstChar { it.titlecase() }
}
