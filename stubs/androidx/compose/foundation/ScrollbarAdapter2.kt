// Shim for a Compose Desktop API the project imports under its JVM name: Compose 1.12 offers it to
// Kotlin as rememberScrollbarAdapter.
package androidx.compose.foundation

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable

@Composable
fun rememberScrollbarAdapter2(state: LazyListState): androidx.compose.foundation.v2.ScrollbarAdapter = rememberScrollbarAdapter(state)
