// Stand-in for Android's ResourceType: the kinds of resources, and whether R has a class for each.
package com.android.resources

enum class ResourceType(val getName: String, val hasInnerClass: Boolean = true) {
  ANIM("anim"), ANIMATOR("animator"), ARRAY("array"), ATTR("attr"), BOOL("bool"), COLOR("color"), DIMEN("dimen"),
  DRAWABLE("drawable"), FONT("font"), FRACTION("fraction"), ID("id"), INTEGER("integer"), INTERPOLATOR("interpolator"),
  LAYOUT("layout"), MENU("menu"), MIPMAP("mipmap"), NAVIGATION("navigation"), PLURALS("plurals"), RAW("raw"),
  STRING("string"), STYLE("style"), STYLEABLE("styleable"), TRANSITION("transition"), XML("xml"),
  PUBLIC("public", false), MACRO("macro", false), SAMPLE_DATA("sample", false);

  companion object {
    /** The type of a res/ folder named [folder] (qualifiers removed), or of a values tag or `type` attribute. */
    fun fromName(name: String): ResourceType? = when (name) {
      "string-array", "integer-array" -> ARRAY
      "declare-styleable" -> STYLEABLE
      else -> entries.firstOrNull { it.getName == name }
    }
  }
}
