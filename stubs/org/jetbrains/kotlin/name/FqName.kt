// Stand-in for the Kotlin compiler's FqName.
package org.jetbrains.kotlin.name

class FqName(private val fqName: String) {
  fun asString() = fqName

  fun child(name: String) = FqName(if (fqName.isEmpty()) name else "$fqName.$name")
}
