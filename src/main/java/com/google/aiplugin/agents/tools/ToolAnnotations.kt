/*
 * Annotations that hold the text describing a tool class, its result and each argument, plus an
 * optional-argument flag.
 */
package com.google.aiplugin.agents.tools

@Target(AnnotationTarget.CLASS)
annotation class ToolDescription(
  val summary: String,
  val description: String = "",
  val instructions: String = "",
  val examples: Array<String> = [],
)

@Target(AnnotationTarget.CLASS)
annotation class ToolResult(val description: String)

@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class ToolArgument(val description: String, val optional: Boolean = false)
