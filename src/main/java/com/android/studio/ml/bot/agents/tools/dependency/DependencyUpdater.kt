/*
 * Describes a dependency-update step as observable state plus the user's choices on it. A view
 * collects state and isEnabled, reports selections of catalog migration, of library groups or of
 * everything, and then accepts or declines. The state is Initializing, the offered upgrades, or a
 * result that is either an error text or the applied upgrades.
 */
package com.android.studio.ml.bot.agents.tools.dependency

import java.net.URL
import kotlinx.coroutines.flow.StateFlow

/** A dependency update that the timeline shows, and the user's choices. */
interface DependencyUpdater {
  val state: StateFlow<DependencyUpdaterState>

  val isEnabled: StateFlow<Boolean>

  fun onMigrateToCatalogsSelected(isSelectedState: Boolean)

  /**
   * Takes a whole group, so a group's included upgrades are picked or dropped together.
   */
  fun onLibraryGroupSelected(libraryGroup: LibraryUpgrade.GroupUpgrade, isSelected: Boolean)

  fun onSelectAll(isSelected: Boolean)

  fun onAcceptOrDecline(accepted: Boolean)
}

sealed interface DependencyUpdaterState {
  data object Initializing : DependencyUpdaterState

  /**
   * Direct upgrades are offered as groups the user can pick, while indirect ones are listed one
   * library at a time.
   */
  data class OfferedUpgrades(
    val directUpgrades: List<LibraryUpgrade.GroupUpgrade>,
    val indirectUpgrades: List<LibraryUpgrade.IndividualUpgrade>,
    val canMigrateToCatalogs: Boolean,
    val shouldMigrateToCatalogs: Boolean,
  ) : DependencyUpdaterState

  sealed interface UpgradeResult : DependencyUpdaterState {
    data class Error(val content: String) : UpgradeResult

    data class Upgraded(val upgrades: Map<String, LibraryUpgrade.IndividualUpgrade>) : UpgradeResult
  }
}

/** [artifact] is `group:name`. */
sealed interface LibraryUpgrade {
  val artifact: String
  val fromVersion: String
  val toVersion: String
  /**
   * Null when no release-notes link is known.
   */
  val releaseNotesUrl: URL?

  data class IndividualUpgrade(
    override val artifact: String,
    override val fromVersion: String,
    override val toVersion: String,
    override val releaseNotesUrl: URL?,
  ) : LibraryUpgrade

  /** A group upgraded as one: its first library, then [includedUpgrades]. */
  data class GroupUpgrade(
    override val artifact: String,
    override val fromVersion: String,
    override val toVersion: String,
    val included: Boolean,
    val includedUpgrades: List<IndividualUpgrade>,
    override val releaseNotesUrl: URL?,
    val isBom: Boolean,
    val asUiGroup: String,
  ) : LibraryUpgrade
}
