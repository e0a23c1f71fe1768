// Stand-in for Android's TraceUtils.
package com.android.utils

object TraceUtils {
  @JvmStatic fun getSimpleId(obj: Any?): String = obj?.let { "${it.javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(it))}" } ?: "null"
}
