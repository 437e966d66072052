package com.jetbrains.dotTrace.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.dotTrace.IntegrationLevel
import com.jetbrains.dotTrace.RiderDotTraceService
import javax.swing.Icon

/**
 * Base of the profiler's actions.
 */
abstract class DotTraceAnAction(text: String?, description: String?, icon: Icon?) : AnAction(text, description, icon) {
  constructor(text: String?) : this(text, null, null)
}

/**
 * Base of the profiler's action groups; they show only at full integration.
 */
abstract class DotTraceActionGroup : ActionGroup() {
  override fun update(e: AnActionEvent) {
    dotTraceFullUpdate(e)
  }
}

/**
 * The gate of every profiler action: below full integration it hides the action and returns false.
 */
fun dotTraceFullUpdate(event: AnActionEvent): Boolean {
  val full = RiderDotTraceService.availability == IntegrationLevel.Full
  if (!full) event.presentation.isEnabledAndVisible = false
  return full
}
