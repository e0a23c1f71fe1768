// Stand-in for the IntelliJ Platform's CharSequenceReader: a Reader over a CharSequence.
package com.intellij.util.text

fun CharSequenceReader(text: CharSequence): java.io.Reader = text.toString().reader()
