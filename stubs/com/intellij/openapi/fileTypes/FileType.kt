// Stand-in for the IntelliJ Platform's file types: told by the file name's extension.
package com.intellij.openapi.fileTypes

class FileType(val name: String, val defaultExtension: String, val isBinary: Boolean)

class FileTypeManager private constructor() {
  fun getFileTypeByFileName(fileName: String): FileType {
    val extension = fileName.substringAfterLast('.', "").lowercase()
    return FileType(extension.uppercase().ifEmpty { "PLAIN_TEXT" }, extension, extension in BINARY_EXTENSIONS)
  }

  companion object {
    private val BINARY_EXTENSIONS = setOf(
      "png", "jpg", "jpeg", "gif", "webp", "bmp", "ico", "jar", "zip", "class", "so", "dll", "exe", "bin", "pdf", "ttf", "otf", "apk", "aar", "keystore", "jks",
    )
    private val instance = FileTypeManager()

    @JvmStatic fun getInstance() = instance
  }
}
