/*
 * Holds the optional icon that a tool's result carries for a file.
 */
package com.google.aiplugin.agents.tools

import com.android.studio.ml.bot.ui.compose.KeyedIcon

data class ToolFileInfo(val icon: KeyedIcon?)
