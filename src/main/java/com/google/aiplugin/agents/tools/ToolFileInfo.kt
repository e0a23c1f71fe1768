package com.google.aiplugin.agents.tools

import com.android.studio.ml.bot.ui.compose.KeyedIcon

/** What a tool call's view shows of the file the call worked on. */
data class ToolFileInfo(val icon: KeyedIcon?)
