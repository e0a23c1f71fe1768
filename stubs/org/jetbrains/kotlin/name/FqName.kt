// Stand-in for the Kotlin compiler's FqName: a dotted, fully qualified name.
package org.jetbrains.kotlin.name

class FqName(private val fqName: String) {
  fun asString(): String = fqName

  fun child(name: String) = FqName(if (fqName.isEmpty()) name else "$fqName.$name")

  override fun equals(other: Any?) = other is FqName && other.fqName == fqName

  override fun hashCode() = fqName.hashCode()

  override fun toString() = fqName
}
