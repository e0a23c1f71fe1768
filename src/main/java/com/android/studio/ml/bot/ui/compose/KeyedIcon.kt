package com.android.studio.ml.bot.ui.compose

/** An icon named by [key], the resource path of its image, for the UI to load and draw. */
data class KeyedIcon(val key: String)
