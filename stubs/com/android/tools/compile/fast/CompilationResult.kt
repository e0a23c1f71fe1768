// Stand-in for Android Studio's fast-compile results.
package com.android.tools.compile.fast

sealed interface CompilationResult {
  data object Success : CompilationResult
}

val CompilationResult.isSuccess: Boolean get() = this is CompilationResult.Success
