// Stand-in for the IntelliJ Platform's CamelHumpMatcher: "GrPr" and "grp" match "GreetingPreview".
package com.intellij.codeInsight.completion.impl

class CamelHumpMatcher(private val prefix: String, private val caseSensitive: Boolean = true) {
  fun prefixMatches(name: String) = matches(0, 0, name)

  private fun same(a: Char, b: Char) = a.equals(b, ignoreCase = !caseSensitive)

  private fun isHumpStart(name: String, at: Int) =
    at == 0 || name[at].isUpperCase() && !name[at - 1].isUpperCase() || name[at].isLetterOrDigit() && !name[at - 1].isLetterOrDigit()

  /**
   * Here a '*' in the prefix matches only itself; IntelliJ's matcher reads it as any characters.
   */
  private fun matches(p: Int, n: Int, name: String): Boolean {
    if (p == prefix.length) return true
    if (n < name.length && same(prefix[p], name[n]) && matches(p + 1, n + 1, name)) return true
    return p > 0 && (n + 1 until name.length).any { isHumpStart(name, it) && same(prefix[p], name[it]) && matches(p + 1, it + 1, name) }
  }
}
