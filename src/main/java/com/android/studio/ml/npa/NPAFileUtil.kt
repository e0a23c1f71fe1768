package com.android.studio.ml.npa

import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.writeBytes
import java.io.IOException

/**
 * Single place that defines directory names to prune.
 */
private val EXCLUDED_DIR_NAMES = setOf(
  ".git",
  ".idea",
  ".gradle",
  ".cache",
  "build",
  ".cxx",
  "reports",
  ".agent",
)

private const val INPUT_IMAGES_FOLDER = "input_images"

/**
 * Generates a string representation of the project directory structure, respecting AI-exclusion
 * rules. This list provides an overview of the available project files.
 *
 * @param context The invocation context.
 * @return A string containing the formatted directory structure, or `null` if empty.
 */
fun getProjectDirectoryStructure(
  context: ToolContext,
  projectRoot: VirtualFile,
): String? {
  val project = context.project
  if (!projectRoot.exists() || !projectRoot.isDirectory) return null

  val aiExcludeService = AiExcludeService.getInstance(project)
  // When the root itself is not allowed, nothing is listed.
  if (aiExcludeService.getExclusionStatus(projectRoot) != AiExcludeService.ExclusionStatus.ALLOWED) return null

  val structure = StringBuilder()
  structure.append("Project root: ${projectRoot.path}\n")
  listDirectory(projectRoot, projectRoot, null, structure, aiExcludeService)

  // Drops the newline after the last entry.
  return structure.toString().trimEnd().takeIf { it.isNotEmpty() }
}

/**
 * Creates a list of [Prompt.ContextFile] objects for the given file paths, checking for
 * AI-exclusion.
 *
 * @param context The invocation context.
 * @param filePaths A list of relative file paths to include in the prompt.
 * @return A list of [Prompt.ContextFile] objects.
 */
fun getAdditionalContextFiles(
  context: ToolContext,
  filePaths: List<String>,
  projectRoot: VirtualFile,
): List<Prompt.ContextFile> {
  val aiExcludeService = AiExcludeService.getInstance(context.project)
  return buildList {
    // Paths that do not resolve under projectRoot, or climb out of it, are skipped without error.
    filePaths.forEach { path ->
      projectRoot.findFileByRelativePath(path)?.takeIf { VfsUtil.isAncestor(projectRoot, it, false) }?.let { file ->
        if (!aiExcludeService.isFileExcluded(file)) {
          add(createContextFile(file))
        }
      }
    }
  }
}
/**
 * Helper function to create a [Prompt.ContextFile] from a [VirtualFile], loading its content.
 * @param file The [VirtualFile] to convert.
 * @return A [Prompt.ContextFile] containing the file and its text content.
 */
private fun createContextFile(file: VirtualFile): Prompt.ContextFile =
  Prompt.ContextFile(file, VfsUtil.loadText(file))

/**
 * Helper function to build the directory structure string by recursively listing files, filtering
 * out excluded files and directories.
 *
 * @param startDir The directory to start listing from.
 */
fun listDirectory(
  startDir: VirtualFile,
  projectRoot: VirtualFile,
  maxDepth: Int?,
  structure: StringBuilder,
  aiExcludeService: AiExcludeService,
) {
  // Entries are sorted by name so the listing order is stable between calls.
  VfsUtil.getChildren(startDir) { !aiExcludeService.isFileExcluded(it) }
    .sortedBy { it.name }
    .forEach { listDirectoryRecursive(it, projectRoot, 0, maxDepth, structure, aiExcludeService) }
}

private fun listDirectoryRecursive(
  current: VirtualFile,
  projectRoot: VirtualFile,
  depth: Int,
  maxDepth: Int?,
  structure: StringBuilder,
  aiExcludeService: AiExcludeService,
) {
  // A null maxDepth means no limit. Children of startDir are depth 0, so maxDepth 1 lists only
  // those children and maxDepth 0 lists nothing.
  if (maxDepth != null && depth >= maxDepth) return
  if (aiExcludeService.isFileExcluded(current)) return
  // Only directories are pruned by name, so a plain file named "build" is still listed. A pruned
  // directory's contents are never visited.
  if (current.isDirectory && EXCLUDED_DIR_NAMES.contains(current.name)) return

  val relativePath = VfsUtil.getRelativePath(current, projectRoot)
  // Paths are relative to projectRoot, and directories end with "/", for example "app/src/".
  structure.append("$relativePath${if (current.isDirectory) "/" else ""}\n")
  if (current.isDirectory) {
    VfsUtil.getChildren(current) { !aiExcludeService.isFileExcluded(it) }
      .sortedBy { it.name }
      .forEach { listDirectoryRecursive(it, projectRoot, depth + 1, maxDepth, structure, aiExcludeService) }
  }
}

/**
 * Writes a blob to the local file system and returns the corresponding VirtualFile.
 */
private suspend fun blobToVfs(
  projectRoot: VirtualFile?,
  imageDir: VirtualFile,
  blob: Blob,
  index: Int,
): VirtualFile? {
  // For a mime type "image/png" this gives "png", so index 3 yields "image_3.png".
  val extension = blob.mimeType.toString().substringAfter('/')
  val imageFileName = "image_$index.$extension"

  return try {
      writeAction {
        val file = imageDir.findOrCreateChildData(projectRoot, imageFileName)
        file.writeBytes(blob.data)
        file
      }
    } catch (e: IOException) {
      // A failed write gives a null file, but the caller still embeds the blob and its uri text
      // shows "null".
      null
    }
}

/**
 * Constructs a Prompt object from an InvocationContext, converting any image attachments to
 * VirtualFiles and embedding them in the prompt.
 */
suspend fun buildPromptWithImageBlobFromContext(context: InvocationContext): Prompt? {
  val basePath = context.project.basePath
  val projectRoot = basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }

  val imageDir = try {
    writeAction {
      // The VFS can only be modified inside a write action. A missing basePath or an unresolved
      // root leaves imageDir null and ends the build with null.
      projectRoot?.findChild(INPUT_IMAGES_FOLDER) ?: projectRoot?.createChildDirectory(projectRoot, INPUT_IMAGES_FOLDER)
    }
  } catch (e: IOException) {
    return null
  } ?: return null

  // Numbering continues after the highest existing image number. With image_0 and image_2, two
  // attachments become image_3 and image_4, so no saved image is overwritten.
  val startingIndex = (imageDir.children.maxOfOrNull { it.nameWithoutExtension.removePrefix("image_").toIntOrNull() ?: -1 } ?: -1) + 1
  val imageInfos = buildList {
    context.imageAttachments.forEachIndexed { index, blob ->
      val vfs = blobToVfs(projectRoot, imageDir, blob, startingIndex + index)
      add(vfs to blob)
    }
  }

  return createPromptFromImageInfos(context, imageInfos)
}

fun createPromptFromImageInfos(context: InvocationContext, imageInfos: List<Pair<VirtualFile?, Blob>>): Prompt? {
    // With no attachments there is no prompt, even though the image folder may already have been
    // created.
    if (imageInfos.isEmpty()) return null

    val project = context.project
    val builder = PromptBuilderImpl(project)
    builder.userMessage {
        imageInfos.forEach { (vfs, blob) ->
            text("image uri:  ${vfs?.url}", emptyList())
            blob(blob.data, blob.mimeType, emptyList(), emptyMap())
        }
    }
    val prompt = builder.build()

    // This check runs on the built prompt. It covers chunks that used files and context files
    // attached by the user.
    val usedAnyFiles = prompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
                (message is Prompt.ContextMessage && message.files.any { it.attachedByUser })
    }
    // If sharing is off, this throws IllegalStateException instead of returning a prompt.
    if (usedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
        error(
            "User has not enabled context sharing. " +
                    "This setting must be checked before building a prompt that used any files as context."
        )
    }

    return prompt
}
