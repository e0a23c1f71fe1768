/*
 * Holds the single argument of the resource-locating tool, which is the absolute path of the
 * layout XML file.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.aiplugin.agents.tools.ToolArgument

data class LocateAndroidResourcesToolArgs(
    @ToolArgument(description = "The complete absolute path of the Layout XML file you are currently analyzing.") val layoutXmlPath: String,
)
