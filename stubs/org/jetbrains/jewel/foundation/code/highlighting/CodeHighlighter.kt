// Stand-in for Jewel's code highlighting: a highlighter turns code into styled text; by default the
// text stays plain.
package org.jetbrains.jewel.foundation.code.highlighting

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import org.jetbrains.jewel.foundation.code.MimeType

fun interface CodeHighlighter {
  fun highlight(code: String, mimeType: MimeType?): Flow<AnnotatedString>
}

val LocalCodeHighlighter = staticCompositionLocalOf { CodeHighlighter { code, _ -> flowOf(AnnotatedString(code)) } }
