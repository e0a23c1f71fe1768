// Stand-in for the IntelliJ Platform's AnActionEvent and data context: the project an action is
// performed in, and the data (selected file, preview, ...) its place hands over by key.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

class DataKey<T> private constructor(val name: String) {
  companion object {
    @JvmStatic fun <T> create(name: String) = DataKey<T>(name)
  }
}

fun interface DataContext {
  fun getData(dataId: String): Any?
}

class AnActionEvent(val project: Project?, val dataContext: DataContext = DataContext { null }) {
  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key.name) as T?
}
