// Stand-in for the IntelliJ Platform's PropertiesComponent: settings kept in memory.
package com.intellij.ide.util

import java.util.concurrent.ConcurrentHashMap

class PropertiesComponent private constructor() {
  private val values = ConcurrentHashMap<String, String>()

  fun getValue(name: String): String? = values[name]

  fun setValue(name: String, value: String?) {
    if (value == null) values.remove(name) else values[name] = value
  }

  fun getBoolean(name: String) = values[name].toBoolean()

  /**
   * Keeps "false" as text, where IntelliJ removes a value equal to the default false.
   */
  fun setValue(name: String, value: Boolean) = setValue(name, value.toString())

  companion object {
    private val application = PropertiesComponent()
    private val projects = ConcurrentHashMap<Any, PropertiesComponent>()

    @JvmStatic fun getInstance(): PropertiesComponent = application

    @JvmStatic fun getInstance(project: Any): PropertiesComponent = projects.getOrPut(project) { PropertiesComponent() }
  }
}
