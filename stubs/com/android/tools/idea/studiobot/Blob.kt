// Stand-in for the host's StudioBot API: inline data and its MIME type.
package com.android.tools.idea.studiobot

class MimeType(val mimeType: String) {
  override fun toString() = mimeType

  override fun equals(other: Any?) = other is MimeType && other.mimeType == mimeType

  override fun hashCode() = mimeType.hashCode()

  companion object {
    val TEXT = MimeType("text/plain")
    val PNG = MimeType("image/png")
    val JPEG = MimeType("image/jpeg")
    val WEBP = MimeType("image/webp")
  }
}

class Blob(val data: ByteArray, val mimeType: MimeType)
