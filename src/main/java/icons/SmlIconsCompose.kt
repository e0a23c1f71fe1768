package icons

/** The resource paths of the plug-in's icons. */
object SmlIconsCompose {
  const val composableFunction = "icons/composableFunction.svg"
  const val file = "icons/file.svg"
}
