/*
 * Provides a search scope that matches every file, every module's content and libraries alike.
 */
package com.android.studio.ml.bot.ui.compose.components

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope

private class UniversalSearchScope(project: Project) : GlobalSearchScope(project) {
    /**
     * Returning true for any file means this scope filters no file out.
     */
    override fun contains(file: VirtualFile): Boolean = true

    override fun isSearchInModuleContent(module: Module): Boolean = true

    override fun isSearchInLibraries(): Boolean = true
}
