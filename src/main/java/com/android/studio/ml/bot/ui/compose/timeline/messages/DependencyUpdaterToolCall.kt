/*
 * Shows the dependency updater's state as it changes: a loading line, the upgrades on offer, an
 * error, or the applied upgrades. The updater owns all state. This UI only collects its state and
 * enabled flows and calls its selection and accept callbacks, so every toggle redraws from the
 * updater's next state. Once input is disabled, toggles ignore clicks and the Accept and Decline
 * buttons disappear.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdater
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState
import com.android.studio.ml.bot.agents.tools.dependency.LibraryUpgrade

/**
 * Every key gets the tool's bundle prefix, so callers pass only the short key, such as accept.
 */
private fun message(key: String, vararg params: Any) =
  SmlBundle.message("sml.studiobot.timeline.agent.tool.updateDepsRefactoring.$key", *params)

/** The offered groups to select, with Accept and Decline while the update waits, then its result. */
@Composable
fun DependencyUpdaterToolCall(updater: DependencyUpdater, modifier: Modifier = Modifier) {
  val state by updater.state.collectAsState()
  val enabled by updater.isEnabled.collectAsState()
  Column(modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
    when (val current = state) {
      DependencyUpdaterState.Initializing -> BasicText(message("initializing"))
      is DependencyUpdaterState.OfferedUpgrades -> Offer(current, updater, enabled)
      is DependencyUpdaterState.UpgradeResult.Error -> BasicText(current.content)
      is DependencyUpdaterState.UpgradeResult.Upgraded -> {
        // The count is the size of the upgrades map, and each map value gets its own line.
        BasicText(message("upgraded", current.upgrades.size))
        current.upgrades.values.forEach { UpgradeLine(it) }
      }
    }
  }
}

@Composable
private fun Offer(offer: DependencyUpdaterState.OfferedUpgrades, updater: DependencyUpdater, enabled: Boolean) {
  // With no direct upgrades, only a note shows, even when indirect upgrades or a catalog migration
  // exist.
  if (offer.directUpgrades.isEmpty()) {
    BasicText(message("none"))
    return
  }
  // Select all reads as checked only when every direct group is included. A click passes the
  // negated value to onSelectAll.
  Toggle(message("selectAll"), offer.directUpgrades.all { it.included }, enabled, updater::onSelectAll)
  for (group in offer.directUpgrades) {
    // BOM groups get a bundle-formatted label; other groups show their UI group name as it is.
    Toggle(if (group.isBom) message("bom", group.asUiGroup) else group.asUiGroup, group.included, enabled) {
      updater.onLibraryGroupSelected(group, it)
    }
    // Each group shows its own line first, then one line for each included upgrade.
    UpgradeLine(group)
    group.includedUpgrades.forEach { UpgradeLine(it) }
  }
  // Indirect upgrades are plain lines with no toggle, so they cannot be picked one by one here.
  if (offer.indirectUpgrades.isNotEmpty()) {
    BasicText(message("indirect"))
    offer.indirectUpgrades.forEach { UpgradeLine(it) }
  }
  if (offer.canMigrateToCatalogs) {
    Toggle(message("migrate"), offer.shouldMigrateToCatalogs, enabled, updater::onMigrateToCatalogsSelected)
  }
  // The buttons vanish once input is disabled, which also stops a second accept or decline from
  // this UI.
  if (enabled) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      Button(message("accept")) { updater.onAcceptOrDecline(true) }
      Button(message("decline")) { updater.onAcceptOrDecline(false) }
    }
  }
}

@Composable
private fun UpgradeLine(upgrade: LibraryUpgrade) {
  val uriHandler = LocalUriHandler.current
  Row(Modifier.padding(start = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    BasicText("${upgrade.artifact}: ${upgrade.fromVersion} \u2192 ${upgrade.toVersion}")
    // The release-notes link shows only when a URL exists, and it opens through Compose's URI
    // handler.
    upgrade.releaseNotesUrl?.let { url ->
      BasicText(
        message("releaseNotes"),
        Modifier.clickable { uriHandler.openUri(url.toString()) },
        style = TextStyle(color = Color(0xFF3574F0), textDecoration = TextDecoration.Underline),
      )
    }
  }
}

@Composable
private fun Toggle(text: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
  // A text-only checkbox: a click sends the negated value, and when disabled a click does nothing.
  BasicText(if (checked) "[x] $text" else "[ ] $text", Modifier.clickable(enabled) { onChange(!checked) })
}

@Composable
private fun Button(text: String, onClick: () -> Unit) {
  BasicText(
    text,
    Modifier.border(1.dp, Color.Gray, RoundedCornerShape(4.dp)).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 4.dp),
  )
}
