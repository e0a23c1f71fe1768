package com.android.studio.ml.designer.compose.preview.agents.tools

/** A resource file as locate_android_resources lists it; [sourceAarNameInLibrary] names the AAR it comes from, if any. */
data class ResourceItemData(val path: String, val sourceAarNameInLibrary: String?)
