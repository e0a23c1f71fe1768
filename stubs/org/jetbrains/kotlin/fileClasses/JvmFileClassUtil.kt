// Stand-in for the Kotlin compiler's JvmFileClassUtil.
package org.jetbrains.kotlin.fileClasses

import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtFile

class JvmFileClassInfo(val facadeClassFqName: FqName)

object JvmFileClassUtil {
  /** `Foo.kt` in package `p` gives `p.FooKt`, or `p.Name` with `@file:JvmName("Name")`. */
  @JvmStatic fun getFileClassInfoNoResolve(file: KtFile): JvmFileClassInfo {
    val base = file.virtualFile.nameWithoutExtension.replaceFirstChar(Char::uppercaseChar).map { if (it.isJavaIdentifierPart()) it else '_' }.joinToString("")
    return JvmFileClassInfo(file.packageFqName.child(file.jvmName ?: "${base}Kt"))
  }
}
