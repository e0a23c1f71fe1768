// Stand-in for the IntelliJ Platform's plug-in loading: reads META-INF/plugin.xml as the host does,
// for services, extensions, actions and tool windows.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceContainer
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object PluginDescriptor {
  /** One registered element's attributes. */
  class Entry(private val attributes: Map<String, String>) {
    operator fun get(name: String): String? = attributes[name]
  }

  private val root: Element by lazy {
    PluginDescriptor::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")!!
      .use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
  }

  private fun elements(parent: Element, tag: String? = null): List<Element> {
    val nodes = parent.childNodes
    return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }.filter { tag == null || it.tagName == tag }
  }

  private fun Element.toEntry() = Entry((0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue })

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

  /** The `<action>` elements, in order. */
  val actions: List<Entry> by lazy { elements(root, "actions").flatMap { elements(it, "action") }.map { it.toEntry() } }
}

/** An extension point: its implementations are the `implementation` classes registered under [name]. */
class ExtensionPointName<T : Any>(val name: String) {
  val extensionList: List<T> by lazy {
    PluginDescriptor.extensions[name].orEmpty().map { entry ->
      @Suppress("UNCHECKED_CAST")
      ServiceContainer.instantiate(Class.forName(entry["implementation"]), null, ApplicationManager.getApplication().scope) as T
    }
  }
}
