// Stand-in for the Android Gradle tooling's Version (com.android.ide.common.gradle): parses a
// dependency version into numeric and text parts and orders versions, previews before releases.
package com.android.ide.common.gradle

class Version private constructor(private val text: String, private val parts: List<Any>) : Comparable<Version> {
  /** An alpha, beta, release candidate, milestone, dev or snapshot build. */
  val isPreview: Boolean
    get() = parts.any { it is String && PREVIEW.matches(it) }

  override fun compareTo(other: Version): Int {
    for (i in 0 until maxOf(parts.size, other.parts.size)) {
      val result = comparePart(parts.getOrNull(i), other.parts.getOrNull(i))
      if (result != 0) return result
    }
    return 0
  }

  override fun equals(other: Any?) = other is Version && compareTo(other) == 0

  override fun hashCode() = parts.dropLastWhile { it == 0L }.hashCode()

  override fun toString() = text

  companion object {
    private val PREVIEW = Regex("(?i)alpha|a|beta|b|rc|cr|m|milestone|dev|eap|pre|preview|snapshot")

    /** A missing numeric part counts as 0; a text qualifier ranks below a number or its absence (1.0-rc1 < 1.0). */
    private fun comparePart(a: Any?, b: Any?): Int = when {
      a is Long && b is Long -> a.compareTo(b)
      a is String && b is String -> a.lowercase().compareTo(b.lowercase())
      a is String -> -1
      b is String -> 1
      else -> ((a as Long?) ?: 0L).compareTo((b as Long?) ?: 0L)
    }

    @JvmStatic fun parse(text: String): Version =
      Version(text, Regex("\\d+|[A-Za-z]+").findAll(text).map { it.value.toLongOrNull() ?: it.value }.toList())
  }
}
