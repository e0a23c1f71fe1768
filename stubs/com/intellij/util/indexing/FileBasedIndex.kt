// Stand-in for the IntelliJ Platform's file-based index: file ids, id filters, and feeding the
// registered indexers the open projects' content files (new, changed and gone) when asked.
package com.intellij.util.indexing

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class FileContent(val file: VirtualFile, val project: Project) {
  val contentAsText: CharSequence by lazy { file.readText() }
}

class IdFilter(private val ids: Set<Int>) {
  fun containsFileId(id: Int): Boolean = id in ids

  companion object {
    @JvmStatic fun getProjectIdFilter(project: Project, includeNonProjectItems: Boolean): IdFilter =
      IdFilter(buildSet { ProjectFileIndex.getInstance(project).iterateContent { add(FileBasedIndex.getFileId(it)); true } })
  }
}

interface FileContentIndexer {
  fun indexFile(content: FileContent)

  fun removeFile(fileId: Int)

  fun clear()
}

class FileBasedIndex private constructor() {
  /** For each registered indexer, the files it holds: id to (time stamp, length) as it saw them. */
  private val seen = ConcurrentHashMap<FileContentIndexer, MutableMap<Int, Pair<Long, Long>>>()

  fun findFileById(id: Int): VirtualFile? = paths[id]?.let { LocalFileSystem.getInstance().findFileByPath(it) }

  fun registerIndexer(indexer: FileContentIndexer, parent: Disposable) {
    seen[indexer] = HashMap()
    Disposer.register(parent) { seen.remove(indexer) }
  }

  @Synchronized fun requestRebuild(indexer: FileContentIndexer) {
    indexer.clear()
    seen[indexer]?.clear()
  }

  @Synchronized fun ensureUpToDate() {
    val current = HashMap<Int, Pair<FileContent, Pair<Long, Long>>>()
    for (project in ProjectManager.openProjects) {
      ProjectFileIndex.getInstance(project).iterateContent { file ->
        if (!file.isDirectory) current[getFileId(file)] = FileContent(file, project) to (file.timeStamp to file.length)
        true
      }
    }
    for ((indexer, stamps) in seen) {
      for ((id, entry) in current) if (stamps[id] != entry.second) indexer.indexFile(entry.first).also { stamps[id] = entry.second }
      (stamps.keys - current.keys).forEach { indexer.removeFile(it); stamps.remove(it) }
    }
  }

  companion object {
    private val instance = FileBasedIndex()
    private val ids = ConcurrentHashMap<String, Int>()
    private val paths = ConcurrentHashMap<Int, String>()
    private val nextId = AtomicInteger()

    @JvmStatic fun getInstance() = instance

    /** The file's id: a number given to its path the first time it is asked for. */
    @JvmStatic fun getFileId(file: VirtualFile): Int =
      ids.computeIfAbsent(file.path) { path -> nextId.incrementAndGet().also { paths[it] = path } }
  }
}
