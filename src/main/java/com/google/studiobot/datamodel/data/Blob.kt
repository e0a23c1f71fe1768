package com.google.studiobot.datamodel.data

import kotlinx.serialization.Serializable

/** Inline data for input. */
@Serializable
class Blob(val data: ByteArray, val mimeType: String)
