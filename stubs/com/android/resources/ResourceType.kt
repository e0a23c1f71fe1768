// Stand-in for Android's ResourceType.
package com.android.resources

/**
 * Holds fewer kinds than Android's ResourceType, which also has kinds such as PUBLIC and
 * SAMPLE_DATA.
 */
enum class ResourceType {
  ANIM, ANIMATOR, ARRAY, ATTR, BOOL, COLOR, DIMEN, DRAWABLE, FONT, FRACTION, ID, INTEGER, INTERPOLATOR, LAYOUT, MENU, MIPMAP, NAVIGATION,
  PLURALS, RAW, STRING, STYLE, STYLEABLE, TRANSITION, XML;

  val hasInnerClass get() = true

  companion object {
    fun fromName(name: String) = when (name) {
      "string-array", "integer-array" -> ARRAY
      "declare-styleable" -> STYLEABLE
      else -> entries.firstOrNull { it.name.lowercase() == name }
    }
  }
}
