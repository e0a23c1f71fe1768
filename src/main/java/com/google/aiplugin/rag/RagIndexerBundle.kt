/*
 * Looks up localized messages in the RagIndexerBundle resource bundle.
 */
package com.google.aiplugin.rag

import com.android.studio.ml.MessageBundle

object RagIndexerBundle : MessageBundle("messages.RagIndexerBundle")
