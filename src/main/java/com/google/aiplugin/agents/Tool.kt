package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.studiobot.datamodel.models.ToolParameter
import com.google.studiobot.datamodel.models.ToolParameters
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.full.allSupertypes
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.javaType

/** A tool the agent can call with arguments of type [T]. */
interface Tool<T : Any> {
  val name: String

  val toolDescription: ToolDescription? get() = this::class.findAnnotation<ToolDescription>()

  /** What the model is told about the tool. */
  val description: String
    get() {
      val annotation = toolDescription ?: return name
      val result = this::class.findAnnotation<ToolResult>()?.description
      return listOf(annotation.summary, annotation.description, annotation.instructions, result?.let { "Returns: $it" })
        .filter { !it.isNullOrBlank() }.joinToString("\n")
    }

  val icon: ToolIcon get() = BasicToolIcon.DEFAULT

  val statusMessage: String? get() = null

  fun getRunningDisplayText(args: T): String = name

  fun getCompletedDisplayText(args: T): String = name

  fun createHandler(context: ToolContext, args: T): ToolHandler

  /** Rebuilds the handler of a finished call, or null when the tool has none. */
  suspend fun restoreHandler(project: Project, args: T, response: Response, metadata: ToolCallMetadata): ToolHandler? = null
}

/** Runs one call of a tool. */
interface ToolHandler {
  suspend fun handle(): Response

  /** Whether the call may run without asking the user. */
  val canAutoApprove: Boolean get() = true
}

/** A tool call's result as given back to the model: [status] on success, [error] otherwise. */
data class Response(val status: String?, val error: String?, val executionStatus: ToolExecutionStatus) {
  enum class ToolExecutionStatus { OK, ERROR_OCCURRED, ERR_FILE_NOT_FOUND, ERR_FILE_BLOCKED_BY_AI_EXCLUDE, ERR_PERMISSION_DENIED, MALFORMATTED_TOOL_CALL }

  val isSuccess: Boolean get() = executionStatus == ToolExecutionStatus.OK

  /** The text the model reads. */
  val text: String get() = status ?: "Error (${executionStatus.name}): $error"

  companion object {
    fun success(status: String) = Response(status, null, ToolExecutionStatus.OK)

    fun error(error: String, executionStatus: ToolExecutionStatus) = Response(null, error, executionStatus)
  }
}

/** What is known of a finished call when its handler is restored. */
data class ToolCallMetadata(val toolCallId: String)

interface ToolIcon

enum class BasicToolIcon : ToolIcon { DEFAULT, READ, EDIT, SEARCH, VCS, ANALYZE, TERMINAL, WEB, MCP, DELETE, EXECUTE, SHELL, KNOWLEDGE, IMAGE, PLAN, LIST, GITIGNORE }

/** The tools the plug-in registers in plugin.xml under `com.google.aiplugin.agentTool`. */
object ToolsProvider {
  private val EP_NAME = ExtensionPointName<Tool<*>>("com.google.aiplugin.agentTool")

  fun getTools(project: Project): Set<Tool<*>> = EP_NAME.extensionList.toSet()
}

private val gson = Gson()

/** The class of [T] in this tool's `Tool<T>` (for a sub-agent's tool, in its `AgentTool<T>`). */
val Tool<*>.argsClass: KClass<*>
  get() = ((this as? AgentToolAdapter<*>)?.agentTool ?: this)::class.allSupertypes
    .first { it.classifier == Tool::class || it.classifier == AgentTool::class }.arguments.single().type!!.classifier as KClass<*>

/** Parses the model's JSON arguments into [T]: by constructor parameter name, keeping defaults for missing ones. */
@Suppress("UNCHECKED_CAST")
fun <T : Any> Tool<T>.parseArgs(json: String): T {
  val cls = argsClass
  cls.objectInstance?.let { return it as T }
  val obj = if (json.isBlank()) JsonObject() else JsonParser.parseString(json).asJsonObject
  val constructor = cls.primaryConstructor ?: error("${cls.simpleName} has no primary constructor")
  val values = mutableMapOf<KParameter, Any?>()
  for (parameter in constructor.parameters) {
    val element = obj.get(parameter.name)
    when {
      element != null && !element.isJsonNull -> values[parameter] = gson.fromJson<Any>(element, parameter.type.javaType)
      parameter.isOptional -> {}
      parameter.type.isMarkedNullable -> values[parameter] = null
      else -> throw IllegalArgumentException("Missing argument '${parameter.name}' for tool $name")
    }
  }
  return constructor.callBy(values) as T
}

/** The JSON schema of this tool's arguments, from the constructor of [T] and its [ToolArgument]s. */
fun Tool<*>.argumentsSchema(): ToolParameters {
  val constructor = argsClass.takeIf { it.objectInstance == null }?.primaryConstructor ?: return ToolParameters()
  val properties = constructor.parameters.associate { parameter ->
    parameter.name!! to schemaOf(parameter.type.classifier as? KClass<*>, parameter.type.arguments.firstOrNull()?.type?.classifier as? KClass<*>,
      parameter.findAnnotation<ToolArgument>()?.description ?: "")
  }
  val required = constructor.parameters.filter { !it.isOptional && !it.type.isMarkedNullable && it.findAnnotation<ToolArgument>()?.optional != true }.map { it.name!! }
  return ToolParameters(properties, required)
}

private fun schemaOf(cls: KClass<*>?, element: KClass<*>?, description: String): ToolParameter {
  val type = when (cls) {
    String::class -> "string"
    Int::class, Long::class -> "integer"
    Float::class, Double::class -> "number"
    Boolean::class -> "boolean"
    List::class, Set::class, Collection::class -> "array"
    else -> "object"
  }
  val items = if (type == "array") schemaOf(element, null, "") else null
  return ToolParameter(type, description, items)
}
