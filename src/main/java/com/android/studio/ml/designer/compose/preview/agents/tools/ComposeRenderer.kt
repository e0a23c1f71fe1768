/*
 * Renders one Compose preview function and returns either the render result or an error message
 * with a telemetry status. The name-based render resolves the PSI file, the module and the preview
 * element, then passes them to the element-based render. That overload can fast-compile the file
 * and push the compiled output onto the module class loader overlays before rendering. Rendering
 * turns the preview element into a light XML file and waits up to one minute for the render
 * future. It then checks reported issues, a missing ComposeViewAdapter class and logged errors, in
 * that order, before reporting success.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.compile.fast.isSuccess
import com.android.tools.configurations.Configuration
import com.android.tools.idea.common.model.NlModel
import com.android.tools.idea.compose.preview.AnnotationFilePreviewElementFinder
import com.android.tools.idea.compose.preview.ComposeAdapterLightVirtualFile
import com.android.tools.idea.editors.fast.FastPreviewManager
import com.android.tools.idea.preview.rendering.createRenderResultFuture
import com.android.tools.idea.rendering.AndroidBuildTargetReference
import com.android.tools.idea.rendering.BuildTargetReference
import com.android.tools.idea.rendering.RenderUtils
import com.android.tools.idea.rendering.errors.ComposeRenderErrorContributor
import com.android.tools.idea.rendering.isSuccess
import com.android.tools.idea.uibuilder.model.NlComponentRegistrar
import com.android.tools.idea.util.androidFacet
import com.android.tools.preview.ComposePreviewElementInstance
import com.android.tools.preview.applyTo
import com.android.tools.rendering.ProblemSeverity
import com.android.tools.rendering.RenderAsyncActionExecutor.RenderingTopic
import com.android.tools.rendering.RenderResult
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError.ERROR_COMPILATION_FAILED
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError.ERROR_COMPONENT_NOT_FOUND
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError.ERROR_FILE_NOT_FOUND
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError.ERROR_MODULE_NOT_FOUND
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError.ERROR_RENDER_FAILED
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError.UNKNOWN_RENDER_ERROR
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore.KEY_MODULE
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.android.facet.AndroidFacet
import org.jetbrains.android.uipreview.ModuleClassLoaderOverlays
import org.jetbrains.kotlin.fileClasses.JvmFileClassUtil
import org.jetbrains.kotlin.idea.base.util.GenericPsiUtils
import org.jetbrains.kotlin.idea.core.util.toPsiFile
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.future.await

/**
 * Has no fields of its own, and every call takes its inputs as arguments; the only state a call
 * leaves behind is the overlay path it pushes for its build target when compiling.
 */
@Suppress("UnstableApiUsage")
object ComposeRenderer {

    /**
     * compilationDurationMs is the wall-clock time of the fast compile, and it stays 0 for any
     * response produced when no compile ran.
     */
    sealed interface ComposeRendererResponse {
        val compilationDurationMs: Long

        /**
         * Carries the raw RenderResult, so callers can read the rendered output and logger
         * themselves.
         */
        data class Success(
          val successMessage: String,
          val renderResult: RenderResult,
          override val compilationDurationMs: Long
        ) : ComposeRendererResponse

        /**
         * The duration defaults to 0 because failures found before any compile have no compile
         * time to report.
         */
        data class Error(
          val errorMessage: String,
          val status: RenderError,
          override val compilationDurationMs: Long = 0
        ) : ComposeRendererResponse
    }

    /**
     * Each lookup step that fails returns at once with its own status: file not found, module not
     * found, then component not found.
     */
    suspend fun render(
        project: Project,
        composableName: String,
        virtualFile: VirtualFile,
        shouldCompileFile: Boolean = false,
        useLayoutScanner: Boolean = false,
        showDecorations: Boolean = false,
        customViewInfoParser: ((Any) -> List<ViewInfo?>?)? = null,
        nlModelConsumer: ((NlModel) -> Unit)? = null,
        renderTopic: RenderingTopic = RenderingTopic.NOT_SPECIFIED,
    ): ComposeRendererResponse {
        // Resolve the PsiFile under a read action.
        val psiFile = readAction {
            virtualFile.toPsiFile(project)
        } ?: return ComposeRendererResponse.Error(
            "Failed to get PSI file.",
            ERROR_FILE_NOT_FOUND,
        )

        // Module lookup reads PSI, so it also runs under a read action.
        val module = readAction {
            GenericPsiUtils.getModule(psiFile)
        } ?: return ComposeRendererResponse.Error(
            "Failed to get module.",
            ERROR_MODULE_NOT_FOUND,
        )

        // The name is first turned into a fully qualified name, and only previews declared in this
        // same file are searched.
        val previewElement = psiFile.findPreviewElement(project, composableName)
            ?: return ComposeRendererResponse.Error(
                "Failed to find preview element.",
                ERROR_COMPONENT_NOT_FOUND,
            )

        return render(project, previewElement, psiFile, module, shouldCompileFile, useLayoutScanner, showDecorations, customViewInfoParser, nlModelConsumer, renderTopic)
    }

    suspend fun render(
      project: Project,
      previewElement: ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>,
      psiFile: PsiFile,
      module: Module,
      shouldCompileFile: Boolean = false,
      useLayoutScanner: Boolean = false,
      showDecorations: Boolean = false,
      customViewInfoParser: ((Any) -> List<ViewInfo?>?)? = null,
      nlModelConsumer: ((NlModel) -> Unit)? = null,
      renderTopic: RenderingTopic = RenderingTopic.NOT_SPECIFIED,
    ): ComposeRendererResponse {
        // Passed into every later response, so callers see the compile cost even when rendering
        // fails afterwards.
        var compilationTimeMs = 0L
        // No render is attempted without an Android facet; this returns before any compile or
        // timing starts.
        val facet: AndroidFacet = module.androidFacet
            ?: return ComposeRendererResponse.Error(
                "Failed to obtain RenderResult.",
                ERROR_COMPILATION_FAILED
            )

        // If shouldCompileFile is turned on, compile the file.
        if (shouldCompileFile) {
            // Compilation only runs when the caller asks for it; otherwise rendering uses the
            // classes already on the module class loader.
            val fastPreviewManager = FastPreviewManager.getInstance(project)
            val buildTargetReference = BuildTargetReference.from(module, psiFile.virtualFile)
            val compilationStartTime = System.currentTimeMillis()
            // compileRequest returns both the compile result and the directory that holds its
            // output, which later becomes the overlay path.
            val (compileResult, outputPath) =
                fastPreviewManager.compileRequest(
                    psiFile,
                    buildTargetReference
                )
            // Only the compile call itself is timed; the render that follows is not included.
            compilationTimeMs = System.currentTimeMillis() - compilationStartTime

            // A failed compile returns before the overlay push, so its output never reaches the
            // class loader.
            if (!compileResult.isSuccess) {
                return ComposeRendererResponse.Error(
                    "The file ${psiFile.name} failed to compile",
                    ERROR_COMPILATION_FAILED,
                    compilationTimeMs,
                )
            }
            // Load the compiled output as an overlay for the module class loader.
            ModuleClassLoaderOverlays.getInstance(buildTargetReference).pushOverlayPath(Path.of(outputPath))
        }

        // Built after the overlay push, so a render that follows a compile can load the freshly
        // compiled classes.
        val renderResultFuture = getRenderResultFuture(project, previewElement, facet, psiFile.virtualFile, useLayoutScanner, showDecorations, customViewInfoParser, nlModelConsumer, renderTopic)
        // Waits up to one minute without blocking the thread; a render that times out or fails
        // becomes an Error response.
        val renderResult = try {
            renderResultFuture.orTimeout(1, TimeUnit.MINUTES).await()
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so it reaches the caller; any other failure,
            // including the timeout, becomes ERROR_RENDER_FAILED.
            if (e is CancellationException) throw e
            return ComposeRendererResponse.Error("Failed to obtain RenderResult: $e", ERROR_RENDER_FAILED, compilationTimeMs)
        }

        // There is an error, and it registered as at least one issue, so we need to return with the error
        // rather than the rendered image
        // Generate a detailed error message
        if (renderResult.logger.hasErrors()) {
            // Turns the logger's contents into Compose issues; only when this list is empty do the
            // narrower checks below run.
            val renderErrors = ComposeRenderErrorContributor.reportComposeErrors(renderResult.logger)
            if (renderErrors.isNotEmpty()) {
                // Issues are separated by a blank line. Each block is the summary, the HTML
                // content, the stack trace and an optional Hint section; for example, an issue
                // with summary S, content C and no throwable gives "S\nC\n".
                val detailedError = renderErrors.joinToString("\n\n") { issue ->
                    val stackTrace = issue.throwable?.stackTraceToString() ?: ""
                    val hint = issue.throwable?.let { ComposeRenderErrorContributor.getHint(it) }
                    val hintString = if (hint != null) {
                        "\nHint:\n$hint"
                    } else {
                        ""
                    }
                    "${issue.summary}\n${issue.htmlContent}\n$stackTrace$hintString"
                }
                return ComposeRendererResponse.Error(
                    "Preview has Render Errors:\n$detailedError",
                    ERROR_RENDER_FAILED,
                    compilationTimeMs
                )
            }
            // A missing ComposeViewAdapter class is reported only when no Compose issues were
            // found.
            if (renderResult.logger.missingClasses.contains("androidx.compose.ui.tooling.ComposeViewAdapter")) {
                return ComposeRendererResponse.Error(
                    "Missing ComposeViewAdapter unable to render",
                    ERROR_RENDER_FAILED,
                    compilationTimeMs
                )
            }
            // Only ERROR-severity messages that carry a throwable count here; if there are none,
            // the result falls through to the isSuccess check.
            val errorMessage = renderResult.logger
                .messages
                .firstOrNull { it.severity == ProblemSeverity.ERROR && it.throwable != null }
            if (errorMessage != null) {
                return ComposeRendererResponse.Error(
                    "Preview has Render Errors:\n${errorMessage.throwable?.stackTraceToString()}",
                    ERROR_RENDER_FAILED,
                    compilationTimeMs
                )
            }
        }
        // Logger errors that matched none of the cases above still reach this check rather than
        // failing outright.
        return if (renderResult.isSuccess) {
            ComposeRendererResponse.Success(
                "Successfully rendered ${previewElement.methodFqn}",
                renderResult,
                compilationTimeMs
            )
        } else {
            // Either part may be null, so the message adds a stack trace, an error message, both
            // or neither after the fixed sentence.
            val exception = renderResult.renderResult.exception
            val errorMessage = renderResult.renderResult.errorMessage
            ComposeRendererResponse.Error(
                "There was an error while trying to render the preview." +
                    (exception?.let { " Stack trace:\n${exception.stackTraceToString()}" } ?: "") +
                    (errorMessage?.let { "\nError message: $it" } ?: ""),
                UNKNOWN_RENDER_ERROR,
                compilationTimeMs
            )
        }
    }
    /**
     * Returns null when the file is not Kotlin or has no function with this name.
     */
    suspend fun getPreviewFqn(psiFile: PsiFile, composableName: String): String? {
        return readAction {
            if (psiFile !is KtFile) return@readAction null
            // The traversal walks the whole tree, so functions nested in classes are found too,
            // and the first one with a matching name wins.
            val psiFunctions = SyntaxTraverser.psiTraverser(psiFile).filter(
                KtNamedFunction::class.java
            )
            val psiFunction = psiFunctions.firstOrNull {
                it.name == composableName
            } ?: return@readAction null
            // For a function inside object Previews in package p, the result is
            // p.Previews.Greeting; a top-level function uses the file facade class, such as
            // com.example.MainKt.Greeting for Main.kt.
            val parent = PsiTreeUtil.getParentOfType(psiFunction, KtClassOrObject::class.java)
            val parentFqName = parent?.fqName?.asString()
                ?: JvmFileClassUtil.getFileClassInfoNoResolve(psiFile).facadeClassFqName.asString()
            // An empty parent name yields the bare function name, with no leading dot.
            if (parentFqName.isEmpty()) {
                return@readAction composableName
            } else {
                return@readAction "$parentFqName.$composableName"
            }
        }
    }

    /**
     * Wraps the preview in an XML file and starts an asynchronous render of it with the given
     * options.
     */
    private fun getRenderResultFuture(
      project: Project,
      previewElement: ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>,
      facet: AndroidFacet,
      file: VirtualFile,
      useLayoutScanner: Boolean,
      showDecorations: Boolean,
      customViewInfoParser: ((Any) -> List<ViewInfo?>?)?,
      nlModelConsumer: ((model: NlModel) -> Unit)?,
      renderTopic: RenderingTopic
    ): CompletableFuture<RenderResult> {
        // The generated XML is tied to the source file through the third argument, while the light
        // file itself always has the same fixed name.
        val lightVirtualFile = ComposeAdapterLightVirtualFile("renderedPreviewElement.xml", previewElement.toPreviewXml().buildString(), file)

        // The config callback clears the render cache for this configuration before applying the
        // preview's settings. The NlModel is built only when a consumer was given, and it uses the
        // same configuration the render sees.
        return createRenderResultFuture(
            facet,
            lightVirtualFile,
            useLayoutScanner = useLayoutScanner,
            customViewInfoParser = customViewInfoParser,
            showDecorations = showDecorations,
            contextConfig = { contextConfig ->
                RenderUtils.clearCache(listOf(contextConfig))
                previewElement.applyTo(contextConfig)
                // apply Theme, Device
                contextConfig.theme
                contextConfig.device

                nlModelConsumer?.invoke(createNlModelForPreviewElement(project, facet, file, lightVirtualFile, contextConfig))
            },
            renderTopic = renderTopic
        )
    }

    /**
     * Tries to find the preview element that matches the given composableName within this file
     */
    suspend fun PsiFile.findPreviewElement(project: Project, composableName: String): ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>? {
        // Uses the same name resolution as getPreviewFqn, so a null from that call ends the
        // search.
        val composableFqn = getPreviewFqn(this, composableName)
            ?: return null
        // resolve() expands a preview into its instances, and only the first instance of the first
        // matching preview is returned.
        return AnnotationFilePreviewElementFinder.findPreviewElements(project, virtualFile)
            .firstOrNull {
                it.methodFqn == composableFqn
            }?.resolve()?.firstOrNull()
    }

    /**
     * getRenderResultFuture passes the project as parentDisposable.
     */
    private fun createNlModelForPreviewElement(
        parentDisposable: Disposable,
        facet: AndroidFacet,
        file: VirtualFile,
        lightVirtualFile: VirtualFile,
        configuration: Configuration
    ): NlModel {
        // The XML provider hook lets this code tag the model's XML file with a module.
        return NlModel.Builder(
            parentDisposable,
            AndroidBuildTargetReference.from(facet, file),
            lightVirtualFile,
            configuration,
        )
            .withComponentRegistrar(NlComponentRegistrar)
            .withXmlProvider { newProject, file ->
                NlModel.getDefaultFile(newProject, file).apply {
                    // Tags the XML file with the facet's module, so module lookups made from this
                    // file resolve to the module being rendered.
                    putUserData(KEY_MODULE, facet.module)
                }
            }
            .build()
    }
}
