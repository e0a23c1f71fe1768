// Stand-in for Android Studio's fast preview compiler; the renderer reads the source, so nothing compiles.
package com.android.tools.idea.editors.fast

import com.android.tools.compile.fast.CompilationResult
import com.android.tools.idea.rendering.BuildTargetReference
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import java.nio.file.Files

@Service(Service.Level.PROJECT)
class FastPreviewManager {
  private val outputFolder by lazy { Files.createTempDirectory("fast-preview").also { it.toFile().deleteOnExit() } }

  /**
   * Ignores both arguments and always returns Success with the same empty folder, where the real
   * manager compiles.
   */
  suspend fun compileRequest(file: PsiFile, buildTargetReference: BuildTargetReference): Pair<CompilationResult, String> =
    CompilationResult.Success to outputFolder.toString()

  companion object {
    @JvmStatic fun getInstance(project: Project): FastPreviewManager = project.service()
  }
}
