package com.android.studio.ml.bot.ui.compose

/** An icon named by the resource path of its image. */
data class KeyedIcon(val key: String)
