/*
 * Turns an upgrade result into a small JSON object and back. An error becomes an object with an
 * error string, and an upgrade set becomes an upgraded array of objects holding artifact, from and
 * to. deserialize rebuilds the upgrades keyed by artifact.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState.UpgradeResult
import com.android.studio.ml.bot.agents.tools.dependency.LibraryUpgrade
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** An update's result as JSON; text that holds none reads as an [UpgradeResult.Error]. */
object UpgradeStatusSerializer {
  /**
   * Only the artifact and its two versions are written for each upgrade; deserialize passes null
   * for the fourth value.
   */
  fun serialize(result: UpgradeResult): String = buildJsonObject {
    when (result) {
      is UpgradeResult.Error -> put("error", result.content)
      is UpgradeResult.Upgraded -> putJsonArray("upgraded") {
        result.upgrades.values.forEach { addJsonObject { put("artifact", it.artifact); put("from", it.fromVersion); put("to", it.toVersion) } }
      }
    }
  }.toString()

  fun deserialize(text: String): UpgradeResult {
    // Text that is not a JSON object, such as plain prose, becomes an Error carrying the whole
    // text.
    val json = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return UpgradeResult.Error(text)
    // An error key wins even when upgraded is also present.
    json["error"]?.let { return UpgradeResult.Error(it.jsonPrimitive.content) }
    // A JSON object with neither key is also returned as an Error of the raw text.
    val upgraded = json["upgraded"] ?: return UpgradeResult.Error(text)
    // Every array element must be an object holding artifact, from and to; if one repeats an
    // artifact, the later element wins.
    return UpgradeResult.Upgraded(upgraded.jsonArray.map { it as JsonObject }.associate {
      val artifact = it.getValue("artifact").jsonPrimitive.content
      artifact to LibraryUpgrade.IndividualUpgrade(artifact, it.getValue("from").jsonPrimitive.content, it.getValue("to").jsonPrimitive.content, null)
    })
  }
}
