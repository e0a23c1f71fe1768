// Stand-ins for the IntelliJ Platform's utilities: Disposer (a parent-child tree), Key and user data.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object Disposer {
  private val children = ConcurrentHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = ConcurrentHashMap.newKeySet<Disposable>()

  @JvmStatic fun register(parent: Disposable, child: Disposable) {
    children.getOrPut(parent) { CopyOnWriteArrayList() }.add(child)
  }

  @JvmStatic fun dispose(disposable: Disposable) {
    if (!disposed.add(disposable)) return
    children.remove(disposable)?.asReversed()?.forEach(::dispose)
    disposable.dispose()
  }
}

class Key<T>(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmStatic fun <T> create(name: String) = Key<T>(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?

  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val data = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }
}

class StackOverflowPreventedException(message: String) : RuntimeException(message)

/**
 * Takes any offsets, where IntelliJ's TextRange asserts that the start is at least 0 and not past
 * the end.
 */
data class TextRange(val startOffset: Int, val endOffset: Int)
