/*
 * Given the absolute path of a layout XML file, finds its module and Android facet, then collects
 * the module's manifest paths and the source file of every resource in the module and its Android
 * dependencies. The result is returned as JSON, grouped by resource type. The handler returns an
 * error response if the file, module or facet cannot be found. Resources of each type that has an
 * inner class are read from each repository. Styles are split into "themes" and "styles" using the
 * resource resolver of the layout's configuration, and empty groups are left out.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.rendering.api.StyleResourceValue
import com.android.ide.common.resources.ResourceItem
import com.android.resources.ResourceType
import com.android.tools.idea.configurations.ConfigurationManager
import com.android.tools.idea.projectsystem.SourceProviderManager
import com.android.tools.idea.res.AndroidDependenciesCache
import com.android.tools.idea.res.IdeResourcesUtil
import com.android.tools.idea.res.StudioResourceRepositoryManager
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.common.collect.ListMultimap
import com.google.gson.Gson
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.vfs.VfsUtil
import java.io.File
import org.jetbrains.android.facet.AndroidFacet

/**
 * Tool that finds manifest files, Android resources in the current Intellij module
 * and its dependencies.
 */
class LocateAndroidResourcesTool : Tool<LocateAndroidResourcesToolArgs> {
    override val name = "locate_android_resources"
    override val toolDescription =
        ToolDescription(
            summary = "Finds the exact absolute file paths for the AndroidManifest.xml, build.gradle, and all resource files for a given layout XML file.",
            description = "Finds the exact absolute file paths for the AndroidManifest.xml, build.gradle, and all resource files (themes, colors, fonts, drawables, strings, etc.) for a given layout XML file. ALWAYS use this tool first when you need to find project configuration files or ANY resource files. It handles complex Android setups like AAR dependencies and flavor variants automatically. Do NOT use search or list directory tools to find resources before trying this.",
            instructions = "Pass the absolute path to the layout XML file you are converting. Parse the returned JSON to find the absolute paths to manifests, build.gradle, themes.xml, and other resources. Only follow paths provided in the 'themes' list when inspecting styles.",
            examples = arrayOf("locate_android_resources(layoutXmlPath = \"/path/to/app/src/main/res/layout/my_layout.xml\")"),
        )

    override fun getRunningDisplayText(args: LocateAndroidResourcesToolArgs) =
        "Locating resources for ${File(args.layoutXmlPath).name}"

    override fun getCompletedDisplayText(args: LocateAndroidResourcesToolArgs) =
        "Located resources for ${File(args.layoutXmlPath).name}"

    /**
     * A new handler is built for each call, capturing the tool context and arguments; all the work
     * happens in the suspending handle method.
     */
    override fun createHandler(context: ToolContext, args: LocateAndroidResourcesToolArgs): ToolHandler = object : ToolHandler {
        override suspend fun handle(): Response {
            val project = context.invocationContext.project
            val layoutXmlPath = args.layoutXmlPath

            // With refresh turned off, a file that exists on disk but is not yet known to the
            // virtual file system gives the error below.
            val layoutVirtualFile = VfsUtil.findFileByIoFile(File(layoutXmlPath), false)
                ?: return Response.error("Failed to find VirtualFile for layout path: $layoutXmlPath", Response.ToolExecutionStatus.ERROR_OCCURRED)


            val module = ModuleUtilCore.findModuleForFile(layoutVirtualFile, project)
                ?: return Response.error("Failed to find Module for layout file: $layoutXmlPath", Response.ToolExecutionStatus.ERROR_OCCURRED)


            val facet = AndroidFacet.getInstance(module)
                ?: return Response.error("Module is not an Android module (missing AndroidFacet).", Response.ToolExecutionStatus.ERROR_OCCURRED)


            val manifestFiles =
                SourceProviderManager.getInstance(facet).sources.manifestFiles.map { it.path }

            val configManager =
                ConfigurationManager.getOrCreateInstance(module)
            // The layout file's configuration supplies the resource resolver that is used later to
            // tell themes apart from plain styles.
            val config = configManager.getConfiguration(layoutVirtualFile)

            val resourceResolver = config.getResourceResolver()

            // The module's own repository comes first, followed by one repository for each Android
            // dependency.
            val repositories = mutableListOf(StudioResourceRepositoryManager.getModuleResources(facet))
            AndroidDependenciesCache.getAllAndroidDependencies(module, false).mapTo(
                repositories
            ) { depFacet: AndroidFacet ->
                StudioResourceRepositoryManager.getModuleResources(
                    depFacet
                )
            }

            // mutableMapOf keeps insertion order, so the JSON lists themes, then styles, then the
            // other types in enum order.
            val toolResponse = mutableMapOf<String, MutableSet<ResourceItemData>>()

            toolResponse["themes"] = mutableSetOf() //will be placed at the top
            toolResponse["styles"] = mutableSetOf()

            for (resourceType in ResourceType.values()) {
                if (!resourceType.hasInnerClass) {
                    continue
                }
                // The key is the enum name lowercased and pluralised. For example, STRING becomes
                // "strings" and STYLE becomes "styles", which matches the key already created
                // above.
                val typeResourceName = resourceType.name.lowercase() + "s"

                // This check keeps the pre-created "styles" set from being replaced, along with
                // any set created earlier.
                if (!toolResponse.containsKey(typeResourceName)) {
                    toolResponse[typeResourceName] = mutableSetOf()
                }

                for (repo in repositories) {
                    val item: ListMultimap<String, ResourceItem> = repo.getResources(
                        ResourceNamespace.TODO(),
                        resourceType
                    )

                    for (resource in item.values()) {
                        // Resource items without a backing source file are skipped.
                        val sourceFile = IdeResourcesUtil.getSourceAsVirtualFile(resource) ?: continue
                        val resourceItemData = ResourceItemData(path = sourceFile.path, sourceAarNameInLibrary = resource.libraryName)

                        // Each style item goes into exactly one of "themes" or "styles" and never
                        // reaches the per-type add below. A value that is not a StyleResourceValue
                        // counts as a plain style.
                        if (resourceType == ResourceType.STYLE) {
                            val resValue = resource.resourceValue as? StyleResourceValue
                            if (resValue != null && resourceResolver.isTheme(resValue, null)) {
                                toolResponse["themes"]!!.add(resourceItemData)
                                continue
                            }
                            toolResponse["styles"]!!.add(resourceItemData)
                            continue
                        }

                        toolResponse[typeResourceName]!!.add(resourceItemData)
                    }
                }
            }

            // Types with no collected items are dropped. For example, a project with no font
            // resources gets no "fonts" key.
            val filteredResourceResultMap = toolResponse.filter { (_, value) -> value.isNotEmpty() }

            val outputMap: MutableMap<String, Any> = mutableMapOf()
            // manifestFiles is always present, even as an empty list, and is inserted first so it
            // leads the JSON object.
            outputMap["manifestFiles"] = manifestFiles
            outputMap.putAll(filteredResourceResultMap)
            return Response.success(Gson().toJson(outputMap))
        }
    }
}
