// Stand-in for Android Studio's material icons metadata.
package com.android.tools.idea.material.icons.metadata

import com.google.gson.Gson
import java.io.InputStream

data class MaterialMetadataIcon(val name: String, val tags: List<String>)

class MaterialIconsMetadata(val icons: List<MaterialMetadataIcon>) {
  companion object {
    fun parse(stream: InputStream) = runCatching { Gson().fromJson(stream.reader().readText().removePrefix(")]}'"), MaterialIconsMetadata::class.java)!! }
  }
}
