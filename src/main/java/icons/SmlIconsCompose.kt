/*
 * Holds the classpath paths of two SVG icons as compile-time constants.
 */
package icons

object SmlIconsCompose {
  const val composableFunction = "icons/composableFunction.svg"
  const val file = "icons/file.svg"
}
