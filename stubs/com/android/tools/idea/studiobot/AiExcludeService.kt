// Stand-in for the host's StudioBot AiExcludeService: files that `.aiexclude` files keep from the AI.
// An `.aiexclude` file lists patterns, as `.gitignore` does, for the files in its folder and below:
// a pattern without a slash matches a file or folder name at any depth, one with a slash matches the
// path from the `.aiexclude` file's folder; `*`, `**` and `?` are wildcards, and a trailing slash
// matches folders only. Blank lines and lines starting with `#` are skipped.
package com.android.tools.idea.studiobot

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText

@Service(Service.Level.PROJECT)
class AiExcludeService(private val project: Project) {
  enum class ExclusionStatus { ALLOWED, EXCLUDED }

  fun isFileExcluded(file: VirtualFile): Boolean = getExclusionStatus(file) == ExclusionStatus.EXCLUDED

  fun getExclusionStatus(file: VirtualFile): ExclusionStatus {
    val root = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) } ?: return ExclusionStatus.ALLOWED
    if (!VfsUtil.isAncestor(root, file, false)) return ExclusionStatus.ALLOWED
    var dir = file.parent
    while (dir != null && VfsUtil.isAncestor(root, dir, false)) {
      val rules = dir.findChild(".aiexclude")?.readText()?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() && !it.startsWith("#") }.orEmpty()
      val segments = VfsUtil.getRelativePath(file, dir)!!.split('/')
      if (rules.any { matches(it, segments, file.isDirectory) }) return ExclusionStatus.EXCLUDED
      dir = dir.parent
    }
    return ExclusionStatus.ALLOWED
  }

  /** Whether [rule] matches the path [segments] (below the rule's folder) or a folder on it. */
  private fun matches(rule: String, segments: List<String>, isDirectory: Boolean): Boolean {
    val foldersOnly = rule.endsWith("/")
    val pattern = rule.trim('/')
    val regex = Regex(pattern.split("**").joinToString(".*") { part ->
      part.split('*').joinToString("[^/]*") { it.split('?').joinToString("[^/]") { text -> Regex.escape(text) } }
    })
    // The path's prefixes: each folder on the way, then the file itself.
    return segments.indices.any { last ->
      val isFolder = last < segments.lastIndex || isDirectory
      (isFolder || !foldersOnly) && if ('/' in pattern) regex.matches(segments.take(last + 1).joinToString("/")) else regex.matches(segments[last])
    }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): AiExcludeService = project.service()
  }
}
