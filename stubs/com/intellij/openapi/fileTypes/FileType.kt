// Stand-in for the IntelliJ Platform's file types: binary or not, told by the file name's extension.
package com.intellij.openapi.fileTypes

class FileType(fileName: String) {
  val isBinary = fileName.substringAfterLast('.', "").lowercase() in setOf(
    "png", "jpg", "jpeg", "gif", "webp", "bmp", "ico", "jar", "zip", "class", "so", "dll", "exe", "bin", "pdf", "ttf", "otf", "apk", "aar", "keystore", "jks",
  )
}
