package com.google.aiplugin.agents.tools

/** Describes a tool to the model. */
@Target(AnnotationTarget.CLASS)
annotation class ToolDescription(
  val summary: String,
  val description: String = "",
  val instructions: String = "",
  val examples: Array<String> = [],
)

/** Describes what a tool returns. */
@Target(AnnotationTarget.CLASS)
annotation class ToolResult(val description: String)

/** Describes one argument of a tool. */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class ToolArgument(val description: String, val optional: Boolean = false)
