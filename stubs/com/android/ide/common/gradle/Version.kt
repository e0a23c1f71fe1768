// Stand-in for the Android Gradle tooling's Version.
package com.android.ide.common.gradle

class Version private constructor(private val text: String, private val parts: List<Any>) : Comparable<Version> {
  val isPreview get() = parts.any { it is String && PREVIEW.matches(it) }

  /** A missing part counts as 0; text ranks below a number (1.0-rc1 < 1.0). */
  override fun compareTo(other: Version): Int {
    for (i in 0 until maxOf(parts.size, other.parts.size)) {
      val a = parts.getOrElse(i) { 0L }
      val b = other.parts.getOrElse(i) { 0L }
      val result = when {
        // Qualifiers compare alphabetically in this stub, so 1.0-dev ranks above 1.0-alpha and
        // 1.0-rc ranks above 1.0-release, unlike Gradle, which ranks dev lowest and release above
        // rc.
        a is String && b is String -> a.compareTo(b, ignoreCase = true)
        a is String -> -1
        b is String -> 1
        else -> (a as Long).compareTo(b as Long)
      }
      if (result != 0) return result
    }
    return 0
  }

  override fun equals(other: Any?) = other is Version && compareTo(other) == 0

  override fun hashCode() = parts.dropLastWhile { it == 0L }.hashCode()

  override fun toString() = text

  companion object {
    private val PREVIEW = Regex("(?i)alpha|a|beta|b|rc|cr|m|milestone|dev|eap|pre|preview|snapshot")

    @JvmStatic fun parse(text: String) = Version(text, Regex("\\d+|[A-Za-z]+").findAll(text).map { it.value.toLongOrNull() ?: it.value }.toList())
  }
}
