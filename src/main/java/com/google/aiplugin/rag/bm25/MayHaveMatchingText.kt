/*
 * A settable flag for whether an object carries matching text.
 */
package com.google.aiplugin.rag.bm25

interface MayHaveMatchingText {
  var withMatchingText: Boolean
}
