package com.jetbrains.dotProfiler.actions.attach

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.Presentation

/**
 * The extra button of the configurations editor that profiles with the chosen configuration.
 */
val profileButtonPresentation: Presentation
    get() = Presentation("Profile").apply { icon = AllIcons.Actions.Profile }
