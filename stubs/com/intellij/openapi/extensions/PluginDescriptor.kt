// Stand-in for the IntelliJ Platform's plug-in loading: reads META-INF/plugin.xml as the host does,
// for services, extensions, actions and tool windows.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceContainer
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object PluginDescriptor {
  /** One registered element: its tag name and attributes. */
  class Entry(val tag: String, val attributes: Map<String, String>) {
    operator fun get(name: String): String? = attributes[name]
  }

  private val root: Element by lazy {
    val stream = PluginDescriptor::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")
      ?: error("META-INF/plugin.xml not found")
    stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
  }

  private fun elements(parent: Element, tag: String? = null): List<Element> {
    val nodes = parent.childNodes
    return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }.filter { tag == null || it.tagName == tag }
  }

  private fun Element.toEntry() = Entry(tagName, (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue })

  /** Every extension, keyed by qualified extension point name ("namespace.tag"). */
  val extensions: Map<String, List<Entry>> by lazy {
    elements(root, "extensions").flatMap { group ->
      val namespace = group.getAttribute("defaultExtensionNs")
      elements(group).map { "$namespace.${it.tagName}" to it.toEntry() }
    }.groupBy({ it.first }, { it.second })
  }

  private fun services(tag: String): Map<String, String> =
    extensions["com.intellij.$tag"].orEmpty().associate {
      (it["serviceInterface"] ?: it["serviceImplementation"]!!) to it["serviceImplementation"]!!
    }

  val applicationServices: Map<String, String> by lazy { services("applicationService") }
  val projectServices: Map<String, String> by lazy { services("projectService") }

  /** The `<action>` elements, in order, with the id and text of the group they sit in. */
  val actions: List<Entry> by lazy {
    fun walk(element: Element): List<Entry> = elements(element).flatMap {
      if (it.tagName == "action") listOf(it.toEntry()) else walk(it)
    }
    elements(root, "actions").flatMap(::walk)
  }
}

/** An extension point: its implementations are the `implementation` classes registered under [name]. */
class ExtensionPointName<T : Any>(val name: String) {
  private val instances by lazy {
    PluginDescriptor.extensions[name].orEmpty().map { entry ->
      val className = entry["implementation"] ?: entry["implementationClass"] ?: entry["factoryClass"]!!
      @Suppress("UNCHECKED_CAST")
      ServiceContainer.instantiate(Class.forName(className), null, ApplicationManager.scope) as T
    }
  }

  val extensionList: List<T> get() = instances

  companion object {
    fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
  }
}
