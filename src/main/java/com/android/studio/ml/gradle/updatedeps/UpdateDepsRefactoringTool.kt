/*
 * Runs a dependency-update refactoring that was prepared before this tool is called, and lets a UI
 * review and drive it. The live handler reads an UpdateDependenciesContinuation from the tool
 * context, publishes the offered upgrades as state and then waits for the user's answer unless
 * auto-approval applies. It then checks the continuation is still valid, finishes it on the EDT
 * and returns the upgraded libraries as a serialized response. Selection callbacks change the
 * continuation's library manager and republish the state. A restored handler only shows a state
 * rebuilt from an earlier response.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.ide.common.gradle.Version
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdater
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState
import com.android.studio.ml.bot.agents.tools.dependency.LibraryUpgrade
import com.android.studio.ml.gradle.updatedeps.UpdateDependenciesProcessor.UpdateDependenciesContinuation
import com.android.studio.ml.releasenotes.MavenLibrary
import com.android.studio.ml.releasenotes.ReleaseNotesExtractorImpl
import com.android.studio.ml.releasenotes.ReleaseNotesQuery
import com.android.studio.ml.releasenotes.fetchers.ReleaseNotesFetcherFactory
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.permissions.SimplePermissionState
import com.google.studiobot.agentsdk.tools.NoArgs
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Invokes the update dependencies refactoring",
  instructions = "It is not meant to be called by an LLM, but directly by custom agents.",
  examples = [],
)
class UpdateDepsRefactoringTool : Tool<NoArgs> {

  companion object {
    /**
     * Callers must store the continuation in the context's customContext under this key before
     * createHandler; otherwise the handler's constructor throws from requireNotNull.
     */
    val REFACTORING_CONTINUATION_KEY: Key<UpdateDependenciesContinuation> =
      Key.create("update_deps_refactoring.continuation")
  }

  override val name: String = "update_deps_refactoring"

  @Nls
  override fun getRunningDisplayText(args: NoArgs): String {
    return SmlBundle.message("sml.studiobot.timeline.agent.tool.updateDepsRefactoring.running")
  }

  @Nls
  override fun getCompletedDisplayText(args: NoArgs): String {
    return SmlBundle.message("sml.studiobot.timeline.agent.tool.updateDepsRefactoring.completed")
  }

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler {
    return UpdateDepsRefactoringToolHandler(context)
  }

  @RequiresBackgroundThread
  override suspend fun restoreHandler(
    project: Project,
    args: NoArgs,
    response: Response,
    metadata: ToolCallMetadata,
  ): ToolHandler? {
    // Restoring needs no continuation: everything shown comes from the saved response.
    return RestoredUpdateDepsRefactoringToolHandler(response)
  }

  class RestoredUpdateDepsRefactoringToolHandler(response: Response) :
    ToolHandler, DependencyUpdater {
    /**
     * Rebuilt only from the serialized result (an error response holds it as its error), with an
     * empty string when there is none; the handler is disabled and its callbacks do nothing.
     */
    override val state: StateFlow<DependencyUpdaterState> =
      MutableStateFlow(UpgradeStatusSerializer.deserialize(response.status ?: response.error ?: ""))
    override val isEnabled: StateFlow<Boolean> = MutableStateFlow(false)
    override val canAutoApprove: Boolean = false

    override suspend fun handle(): Nothing {
      throw IllegalStateException("handle should not be invoked on a restored object")
    }

    override fun onMigrateToCatalogsSelected(isSelectedState: Boolean) {}

    override fun onLibraryGroupSelected(
      libraryGroup: LibraryUpgrade.GroupUpgrade,
      isSelected: Boolean,
    ) {}

    override fun onSelectAll(isSelected: Boolean) {}

    override fun onAcceptOrDecline(accepted: Boolean) {}
  }

  class UpdateDepsRefactoringToolHandler(val context: ToolContext) :
    ToolHandler, DependencyUpdater {
    private val continuation: UpdateDependenciesContinuation =
      requireNotNull(context.customContext.getUserData(REFACTORING_CONTINUATION_KEY))
    private val _state =
      MutableStateFlow<DependencyUpdaterState>(DependencyUpdaterState.Initializing)

    override val state: StateFlow<DependencyUpdaterState> = _state.asStateFlow()
    private val _isEnabled = MutableStateFlow(true)
    override val isEnabled: StateFlow<Boolean> = _isEnabled.asStateFlow()
    // Auto-approve only when the permission model is on and writing project files is already approved.
    override val canAutoApprove: Boolean by lazy {
      val isFlagEnabled =
        try {
          StudioBotFlags.getInstance().isPermissionModelEnabled()
        } catch (e: Exception) {
          false
        }

      isFlagEnabled &&
        SimplePermissionState.isApproved(
          context.permissions.settings.getPermissionState(
            SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION
          )
        )
    }
    /**
     * Completed by onAcceptOrDecline; handle suspends on it unless auto-approval applies, and only
     * the first completion counts.
     */
    private val userApproval: CompletableDeferred<Boolean> = CompletableDeferred()

    override suspend fun handle(): Response {
      try {
        // Published before any waiting so the UI can show the choices while handle is suspended
        // below.
        _state.value = findOfferedUpgrades(continuation)

        // With no groups there is nothing to approve, so this returns without waiting for the
        // user.
        if (continuation.libraryManager.groups.isEmpty()) {
          return Response.success("No libraries to update")
        }

        // The || short-circuits: when auto-approval holds, userApproval is never awaited.
        val userApproved = canAutoApprove || userApproval.await()
        // Checked only after the wait, since the project can change while the user decides; the
        // check runs under a read action.
        val valid = runReadAction { continuation.stillValid() }
        if (!valid || !userApproved) {
          // If both checks fail, the stale-dependencies message wins over the cancel message.
          val content =
            if (!valid) "Dependencies have changed, start over again." else "User Cancelled"
          val result = DependencyUpdaterState.UpgradeResult.Error(content)
          _state.value = result
          return Response.error(
            UpgradeStatusSerializer.serialize(result),
            Response.ToolExecutionStatus.ERROR_OCCURRED,
          )
        }

        // finish runs on the EDT, and a false result becomes the same kind of serialized error
        // response as above.
        if (!withContext(Dispatchers.EDT) { continuation.finish() }) {
          val result =
            DependencyUpdaterState.UpgradeResult.Error("Failed to update dependencies")
          _state.value = result
          return Response.error(
            UpgradeStatusSerializer.serialize(result),
            Response.ToolExecutionStatus.ERROR_OCCURRED,
          )
        }

        // Only the libraries still included after the user's choices are reported.
        val result =
          DependencyUpdaterState.UpgradeResult.Upgraded(
            findSelectedUpgrades(continuation.libraryManager)
          )
        _state.value = result
        return Response.success(UpgradeStatusSerializer.serialize(result))
      } finally {
        // Runs on every exit (return, exception or cancellation), so the UI stops taking input
        // once handle ends.
        _isEnabled.value = false
      }
    }

    /**
     * Only the flag changes here; the effect shows in the republished shouldMigrateToCatalogs.
     */
    override fun onMigrateToCatalogsSelected(isSelectedState: Boolean) {
      continuation.libraryManager.migrateToCatalog = isSelectedState
      _state.value = findOfferedUpgrades(continuation)
    }

    override fun onLibraryGroupSelected(
      libraryGroup: LibraryUpgrade.GroupUpgrade,
      isSelected: Boolean,
    ) {
      // A UI group is matched back to a manager group by its artifacts: the head artifact plus its
      // includedUpgrades. This mirrors how findOfferedUpgrades splits each group. E.g. head "a"
      // with upgrades ["b"] gives {a, b}, which matches a group whose libraries are [b, a].
      val artifactsInSelection: Set<String> = buildSet {
        add(libraryGroup.artifact)
        addAll(libraryGroup.includedUpgrades.map { it.artifact })
      }

      // The sets must be equal; when no group matches, no group's selection changes, but the state
      // is still republished.
      val group =
        continuation.libraryManager.groups.find {
          it.libraries.map { library -> library.artifact }.toSet() == artifactsInSelection
        }
      group?.included = isSelected

      _state.value = findOfferedUpgrades(continuation)
    }

    override fun onSelectAll(isSelected: Boolean) {
      // Every group is set the same way, whatever its earlier selection.
      continuation.libraryManager.groups.forEach { group -> group.included = isSelected }
      _state.value = findOfferedUpgrades(continuation)
    }

    override fun onAcceptOrDecline(accepted: Boolean) {
      // Ignored if approval was already given; the first answer stands.
      userApproval.complete(accepted)
    }

    private fun findOfferedUpgrades(
      continuation: UpdateDependenciesContinuation
    ): DependencyUpdaterState.OfferedUpgrades {
      // Each group must hold at least one library, since first() throws on an empty group. The
      // first library stands for the group, and the rest become its includedUpgrades.
      val upgrades =
        continuation.libraryManager.groups.sorted().map { group ->
          val asReleaseNoteRequest = group.libraries.first()

          LibraryUpgrade.GroupUpgrade(
            artifact = asReleaseNoteRequest.artifact,
            fromVersion = asReleaseNoteRequest.fromVersion,
            toVersion = asReleaseNoteRequest.toVersion,
            included = group.included,
            includedUpgrades =
              group.libraries.drop(1).map {
                LibraryUpgrade.IndividualUpgrade(
                  artifact = it.artifact,
                  fromVersion = it.fromVersion,
                  toVersion = it.toVersion,
                  releaseNotesUrl = getReleaseNotesUrl(it),
                )
              },
            releaseNotesUrl = getReleaseNotesUrl(asReleaseNoteRequest),
            isBom = asReleaseNoteRequest.isBom,
            asUiGroup = asUiGroup(group),
          )
        }

      // Indirect dependencies are listed without release notes links and can't be selected here.
      val indirectUpgrades =
        continuation.libraryManager.indirectDependencies.values.map {
          LibraryUpgrade.IndividualUpgrade(
            artifact = it.artifact,
            fromVersion = it.fromVersion,
            toVersion = it.toVersion,
            releaseNotesUrl = null,
          )
        }

      return DependencyUpdaterState.OfferedUpgrades(
        directUpgrades = upgrades,
        indirectUpgrades = indirectUpgrades,
        canMigrateToCatalogs = continuation.libraryManager.canMigrateToCatalog,
        shouldMigrateToCatalogs = continuation.libraryManager.migrateToCatalog,
      )
    }

    /**
     * Release notes are looked up again for each library on every state refresh, including after
     * each selection callback.
     */
    private fun getReleaseNotesUrl(upgradedLibrary: UpgradedLibrary): URL? {
      // fromVersion is parsed as a Gradle Version, while toVersion is passed to the query as the
      // raw string.
      val mavenLibrary =
        MavenLibrary(
          upgradedLibrary.groupId(),
          upgradedLibrary.artifactId(),
          Version.parse(upgradedLibrary.fromVersion),
        )
      val query = ReleaseNotesQuery(mavenLibrary, upgradedLibrary.toVersion)
      // A library with no known fetcher simply gets no release notes link.
      val fetcher = ReleaseNotesFetcherFactory.create(mavenLibrary) ?: return null
      return ReleaseNotesExtractorImpl(fetcher).getReleaseNotesUrl(query)
    }

    private fun findSelectedUpgrades(
      manager: UpgradedLibraryManager
    ): Map<String, LibraryUpgrade.IndividualUpgrade> {
      // associateBy keeps the last entry when two included libraries share an artifact, and
      // toSortedMap orders the result by artifact string.
      return manager
        .getIncludedLibraries()
        .map {
          LibraryUpgrade.IndividualUpgrade(
            artifact = it.artifact,
            fromVersion = it.fromVersion,
            toVersion = it.toVersion,
            releaseNotesUrl = null,
          )
        }
        .associateBy { it.artifact }
        .toSortedMap()
    }
  }

  /**
   * Shown while the tool waits, since handle suspends until the user accepts or declines.
   */
  override val statusMessage = "Waiting for user confirmation..."
}
