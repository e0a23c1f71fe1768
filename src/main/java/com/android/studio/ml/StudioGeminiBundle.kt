/*
 * Looks up the texts of the messages.StudioGeminiBundle resource bundle and formats their
 * parameters.
 */
package com.android.studio.ml

object StudioGeminiBundle : MessageBundle("messages.StudioGeminiBundle")
