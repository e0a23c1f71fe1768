/*
 * A resource's path, plus the name of the library archive that holds it, or null.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

data class ResourceItemData(val path: String, val sourceAarNameInLibrary: String?)
