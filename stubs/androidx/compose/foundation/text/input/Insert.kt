// Shim for a Compose foundation API the project imports: TextFieldBuffer.insert as an importable function.
package androidx.compose.foundation.text.input

fun TextFieldBuffer.insert(index: Int, text: String) = replace(index, index, text)
