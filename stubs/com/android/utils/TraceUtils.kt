// Stand-in for Android's TraceUtils: a short id for an object.
package com.android.utils

object TraceUtils {
  @JvmStatic fun getSimpleId(obj: Any?): String = obj?.let { "${it.javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(it))}" } ?: "null"
}
