// Stand-in for the host's AI agent actions (com.intellij.ml.llm.matterhorn.agent.actions): written from the plug-in's calls alone.
package com.intellij.ml.llm.matterhorn.agent.actions

import com.intellij.ml.llm.matterhorn.agent.util.ExecutionAgentContext

/** What the agent asks an action to do: a plain text argument, or named inputs. */
sealed class ActionRequest(val name: String)

class SimpleActionRequest(name: String, val arguments: String) : ActionRequest(name)

class ToolActionRequest(name: String, val inputs: Map<String, Any?>) : ActionRequest(name)

enum class TextAgentActionParameterType { STRING }

class TextAgentActionParameter(val name: String, val type: TextAgentActionParameterType, val description: String)

/** An action (a tool) that the agent may call while it works on a task. */
abstract class BaseToolTextAgentAction {
    abstract val name: String
    abstract val docstring: String
    abstract val parameters: List<TextAgentActionParameter>

    /** Checked before the request runs: null lets it run, else the reason it is refused (here: parameters not given). */
    open suspend fun reviewActionRequest(request: ActionRequest, context: ExecutionAgentContext): String? {
        val inputs = getInputParams(request)
        val missing = parameters.map { it.name }.filter { tryGetNonEmptyStringValue(inputs[it]) == null }
        return if (missing.isEmpty()) null else "${request.name}: no value for ${missing.joinToString()}"
    }

    abstract suspend fun execute(request: ActionRequest, context: ExecutionAgentContext): String?

    /** The request's inputs; a simple request's text fills the action's only parameter. */
    fun getInputParams(request: ActionRequest): Map<String, Any?> = when (request) {
        is ToolActionRequest -> request.inputs
        is SimpleActionRequest -> parameters.singleOrNull()?.let { mapOf(it.name to request.arguments) } ?: emptyMap()
    }
}

fun tryGetStringValue(value: Any?): String? = value as? String

fun tryGetNonEmptyStringValue(value: Any?): String? = tryGetStringValue(value)?.takeIf { it.isNotEmpty() }

/** The same, called on the value. */
@JvmName("tryGetStringValueOf")
fun Any?.tryGetStringValue(): String? = tryGetStringValue(this)

@JvmName("tryGetNonEmptyStringValueOf")
fun Any?.tryGetNonEmptyStringValue(): String? = tryGetNonEmptyStringValue(this)
