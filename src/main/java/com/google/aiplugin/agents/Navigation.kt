package com.google.aiplugin.agents

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

/** Opens the file at [absolutePath] in an editor; a folder or a missing file opens nothing. */
fun navigateToPath(project: Project, absolutePath: String) {
  val file = LocalFileSystem.getInstance().findFileByPath(absolutePath)?.takeIf { !it.isDirectory } ?: return
  FileEditorManager.getInstance(project).openFile(file, true)
}

/** The path of [file] below [project]'s folder, else its full path. */
fun projectRelativePath(file: VirtualFile, project: Project): String {
  val root = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
  return root?.let { VfsUtil.getRelativePath(file, it) } ?: file.path
}
