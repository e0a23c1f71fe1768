/*
 * Formats byte counts with binary units and one decimal.
 */
package com.android.studio.ml.util

object HumanReadableUtil {
  private val UNITS = listOf("B", "KB", "MB", "GB", "TB")

  /** E.g. 512 B, 1.5 KB or 2.0 MB. */
  fun getHumanizedSize(size: Long): String {
    var value = size.toDouble()
    var unit = 0
    // Divides by 1024 until the value is below it or reaches TB, so 1536 gives 1.5 KB; below 1024
    // the raw count is printed.
    while (value >= 1024 && unit < UNITS.lastIndex) {
      value /= 1024
      unit++
    }
    return if (unit == 0) "$size B" else String.format(java.util.Locale.ROOT, "%.1f %s", value, UNITS[unit])
  }
}
