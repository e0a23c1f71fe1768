package com.google.aiplugin.rag.bm25

/** A search tool whose results may carry previews of the matching lines. */
interface MayHaveMatchingText {
  var withMatchingText: Boolean
}
