// Stand-in for the IntelliJ Platform's CharSequenceReader: a Reader over a CharSequence.
package com.intellij.util.text

import java.io.Reader

class CharSequenceReader(private val text: CharSequence) : Reader() {
  private var position = 0

  override fun read(buffer: CharArray, offset: Int, length: Int): Int {
    if (position >= text.length) return -1
    val count = minOf(length, text.length - position)
    for (i in 0 until count) buffer[offset + i] = text[position + i]
    position += count
    return count
  }

  override fun close() {}
}
