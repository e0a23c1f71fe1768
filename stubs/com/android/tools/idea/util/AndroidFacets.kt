// Stand-in for Android Studio's Module.androidFacet.
package com.android.tools.idea.util

import com.intellij.openapi.module.Module
import org.jetbrains.android.facet.AndroidFacet

val Module.androidFacet get() = AndroidFacet.getInstance(this)
