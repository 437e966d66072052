package com.jetbrains.dotTrace.actions.attach

import com.intellij.openapi.actionSystem.Presentation

/**
 * The registered attach action: described while it can start, disabled while profiling runs.
 */
class AttachProfileAction : AttachProfileActionBase() {
  override fun active(presentation: Presentation) {
    presentation.description = activeActionDescription
  }

  override fun profilingIsRunning(presentation: Presentation) {
    presentation.isEnabled = false
  }
}
