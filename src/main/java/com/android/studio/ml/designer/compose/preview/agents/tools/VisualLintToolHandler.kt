/*
 * Runs Visual Lint on a Compose preview for an agent tool call and returns the issues it finds as
 * text. handle resolves the given path to a file, checks the AI exclusion, then finds the PSI file
 * and its module. It expands the named composable into its UI Check preview variants and renders
 * each one. Each render's model and result go through analyzeWithVisualLint, which shares one
 * issue provider and one accessibility updater across runs and disposes both the result and the
 * model afterwards. Issues are deduplicated and formatted, and any failure ends the call with an
 * error Response.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.tools.idea.common.model.AccessibilityModelUpdater
import com.android.tools.idea.common.model.NlModel
import com.android.tools.idea.preview.uicheck.UiCheckModeFilter
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.uibuilder.scene.NlModelHierarchyUpdater
import com.android.tools.idea.uibuilder.scene.getAccessibilityBasedHierarchyParser
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintService
import com.android.tools.preview.ComposePreviewElementInstance
import com.android.tools.rendering.RenderResult
import com.android.tools.visuallint.VisualLintBaseConfigIssues
import com.android.utils.TraceUtils
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import java.nio.file.Paths
import org.jetbrains.kotlin.idea.base.util.module
import org.jetbrains.kotlin.idea.core.util.toPsiFile

/**
 * Handles a single tool invocation. onInvoked receives only the success response; every error path
 * returns without calling it.
 */
@Suppress("UnstableApiUsage")
internal class VisualLintToolHandler(
    private val context: ToolContext,
    private val args: ComposePreviewToolArgs,
    private val visualLintService: VisualLintService = VisualLintService.getInstance(context.project),
    private val onInvoked: (Response) -> Unit = {},
) : ToolHandler {
    // Shared by every model this handler analyzes; it is installed on each model before its
    // hierarchy is rebuilt.
    private val accessibilityModelUpdater = AccessibilityModelUpdater()
    private val project = context.project

    /** [VisualLintToolProvider] used to collect the issues found by the Visual Lint run. */
    private val toolIssueProvider = VisualLintToolProvider(project)

    override suspend fun handle(): Response {
        // The second argument lets the VFS refresh, so a file recently written to disk can still
        // be found. An unknown path ends the call with ERR_FILE_NOT_FOUND.
        val virtualFile = VfsUtil.findFile(Paths.get(args.filePath), true)
            ?: return Response.error("File could not be found.", Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)

        // Check if the file is excluded
        if (readAction { AiExcludeService.getInstance(project).isFileExcluded(virtualFile) }) {
            return Response.error("File blocked by aiexclude.", Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
        }

        // The PSI and module lookups touch PSI, so each runs inside its own read action.
        val psiFile = readAction { virtualFile.toPsiFile(project) }
            ?: return Response.error("Failed to get PSI file.", Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
        val module = readAction { psiFile.module }
            ?: return Response.error("Failed to get module", Response.ToolExecutionStatus.ERROR_OCCURRED)
        // Null means no preview matched composableName. Otherwise the collection holds that
        // preview's UI Check variants.
        val previewElements = createPreviewElements(psiFile, args.composableName)
            ?: return Response.error("Failed to find the preview element.", Response.ToolExecutionStatus.ERROR_OCCURRED)
        val allIssues = mutableListOf<VisualLintRenderIssue>()
        // Any render error returns immediately, which discards issues already gathered from
        // earlier variants.
        previewElements.forEachIndexed { index, previewElement ->
            var nlModel: NlModel? = null
            // Only the first variant triggers compilation; later variants reuse that build.
            val result = renderPreview(
                previewElement = previewElement,
                psiFile = psiFile,
                module = module,
                shouldCompileFile = index == 0,
                nlModelConsumer = {
                    it.displaySettings.displayName = previewElement.displaySettings.name
                    nlModel = it
                }
            )
            when (result) {
                is ComposeRenderer.ComposeRendererResponse.Error -> {
                    return Response.error(result.errorMessage, Response.ToolExecutionStatus.ERROR_OCCURRED)
                }

                is ComposeRenderer.ComposeRendererResponse.Success -> {
                    // nlModel is set by the consumer callback during rendering. A successful
                    // render that never delivered a model is still reported as an error.
                    val model = nlModel
                        ?: return Response.error("An error has occurred when trying to run visual lint.", Response.ToolExecutionStatus.ERROR_OCCURRED)
                    val issues =
                        analyzeWithVisualLint(
                            renderResult = result.renderResult,
                            nlModel = model
                        ) ?: return Response.error(
                            "An error has occurred when trying to run visual lint.",
                            Response.ToolExecutionStatus.ERROR_OCCURRED
                        )
                    allIssues += issues
                }
            }
        }

        // Issues with the same summary and description are merged. If three variants each report
        // the same overlap, it is listed once.
        return Response.success(parseIssues(allIssues.distinctBy { it.summary + it.description })).also(onInvoked)
    }

    // A thin wrapper around ComposeRenderer.render that always passes this handler's project and
    // the accessibility-based parser.
    internal suspend fun renderPreview(
        previewElement: ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>,
        psiFile: PsiFile,
        module: Module,
        shouldCompileFile: Boolean,
        nlModelConsumer: (NlModel) -> Unit
    ): ComposeRenderer.ComposeRendererResponse {
        // Use getAccessibilityBasedHierarchyParser here in order to retrieve image and bound
        // information.
        return ComposeRenderer.render(
            project = project,
            previewElement = previewElement,
            psiFile = psiFile,
            module = module,
            shouldCompileFile = shouldCompileFile,
            customViewInfoParser = getAccessibilityBasedHierarchyParser(),
            nlModelConsumer = nlModelConsumer
        )
    }

    // Finds the preview for composableName in psiFile, then asks the enabled UI Check filter to
    // expand it into its set of preview variants.
    suspend fun createPreviewElements(psiFile: PsiFile, composableName: String): Collection<ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>>? {

        val composePreviewElementInstance = with(ComposeRenderer) { psiFile.findPreviewElement(project, composableName) } ?: return null
        return UiCheckModeFilter.Enabled.calculatePreviews(composePreviewElementInstance, false)
    }

    // Steps must run in this order. The instance id is set before analysis so the collected issues
    // belong to this model. The updater is installed before the hierarchy is rebuilt from the
    // render, and cleanup happens only after the issues have been read.
    private fun analyzeWithVisualLint(renderResult: RenderResult, nlModel: NlModel): Collection<VisualLintRenderIssue>? {
        // Setup ui check information
        toolIssueProvider.setUiCheckInstanceId(TraceUtils.getSimpleId(nlModel))
        // Match the render configuration's locale to the model's
        renderResult.renderContext?.configuration?.setLocale(nlModel.configuration.locale)
        nlModel.setModelUpdater(accessibilityModelUpdater)
        // Update the model hierarchy from the render result
        NlModelHierarchyUpdater.updateHierarchy(renderResult, nlModel)
        // Results land in toolIssueProvider, not in a return value, which is why the provider is
        // read afterwards.
        visualLintService.analyzeAfterModelUpdate(
            toolIssueProvider,
            renderResult,
            nlModel,
            VisualLintBaseConfigIssues(),
            false)

        // Return result
        val issues = toolIssueProvider.issues
        // Releases the render result, detaches all issue providers from the service and disposes
        // the model. The issues list was already captured above, so it is still returned.
        renderResult.dispose()
        visualLintService.removeAllIssueProviders()
        Disposer.dispose(nlModel)
        return issues
    }

    // Produces one line per issue, passing each issue's zero-based position to formatString. An
    // empty collection yields "No issues found".
    private fun parseIssues(issues: Collection<VisualLintRenderIssue>): String {
        return if (issues.isEmpty()) {
            "No issues found"
        } else {
            issues.mapIndexed { index, issue ->
                formatString(issue, project, index)
            }.joinToString("\n")
        }
    }
}
