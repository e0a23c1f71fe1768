// Stand-in for Android Studio's resource repositories and Android dependencies.
package com.android.tools.idea.res

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.rendering.api.ResourceValue
import com.android.ide.common.rendering.api.StyleResourceValue
import com.android.ide.common.resources.ResourceItem
import com.android.resources.ResourceType
import com.android.tools.idea.projectsystem.SourceProviderManager
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.ListMultimap
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import javax.xml.parsers.DocumentBuilderFactory
import org.jetbrains.android.facet.AndroidFacet
import org.w3c.dom.Element

class LocalResourceRepository(private val resDirectories: List<VirtualFile>) {
  /**
   * Items are read once on first use and never refreshed, unlike Android Studio's repositories,
   * which follow edits to resource files.
   */
  private val items by lazy { resDirectories.flatMap { it.children.filter(VirtualFile::isDirectory) }.flatMap(::read) }

  /**
   * The namespace argument is ignored and every item of the type is returned, while Android
   * Studio's repositories return only that namespace's items.
   */
  fun getResources(namespace: ResourceNamespace, type: ResourceType): ListMultimap<String, ResourceItem> =
    ArrayListMultimap.create<String, ResourceItem>().apply { items.filter { it.type == type }.forEach { put(it.name, it) } }

  /** Values files by tag; other folders by file, with the `@+id/` ids of XML files. */
  private fun read(folder: VirtualFile): List<ResourceItem> {
    val kind = folder.name.substringBefore('-')
    val files = folder.children.filter { !it.isDirectory }
    if (kind == "values") return files.filter { it.extension == "xml" }.flatMap { file ->
      val nodes = file.inputStream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement.childNodes }
      (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }.mapNotNull { element ->
        val type = ResourceType.fromName(if (element.tagName == "item") element.getAttribute("type") else element.tagName) ?: return@mapNotNull null
        val name = element.getAttribute("name").ifEmpty { return@mapNotNull null }
        val value = if (type == ResourceType.STYLE) StyleResourceValue(name, element.getAttributeNode("parent")?.value) else ResourceValue(name, element.textContent.trim())
        ResourceItem(name, type, file, value)
      }
    }
    val type = ResourceType.fromName(kind) ?: return emptyList()
    return files.flatMap { file ->
      val ids = if (file.extension == "xml") Regex("""@\+id/(\w+)""").findAll(file.readText()).map { it.groupValues[1] }.distinct() else emptySequence()
      listOf(ResourceItem(file.name.substringBefore('.'), type, file, null)) + ids.map { ResourceItem(it, ResourceType.ID, file, null) }
    }
  }
}

object StudioResourceRepositoryManager {
  /**
   * Each call builds a new repository that reads the res folders again, while Android Studio keeps
   * one repository per module.
   */
  @JvmStatic fun getModuleResources(facet: AndroidFacet) = LocalResourceRepository(SourceProviderManager.getInstance(facet).sources.resDirectories)
}

object AndroidDependenciesCache {
  @JvmStatic fun getAllAndroidDependencies(module: Module, includeLibraries: Boolean): List<AndroidFacet> {
    val root = module.project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) } ?: return emptyList()
    val found = linkedSetOf<Module>()
    fun visit(current: Module) {
      val build = current.moduleRoot.findChild("build.gradle.kts") ?: current.moduleRoot.findChild("build.gradle") ?: return
      for (path in Regex("""project\(\s*(?:path\s*[=:]\s*)?["']([^"']+)["']""").findAll(build.readText()).map { it.groupValues[1] }) {
        val folder = root.findFileByRelativePath(path.trim(':').replace(':', '/')) ?: continue
        val dependency = Module(module.project, folder.name, folder)
        if (dependency != module && found.add(dependency)) visit(dependency)
      }
    }
    visit(module)
    return found.mapNotNull(AndroidFacet::getInstance)
  }
}

object IdeResourcesUtil {
  @JvmStatic fun getSourceAsVirtualFile(item: ResourceItem) = item.source.takeIf { it.isValid }
}
