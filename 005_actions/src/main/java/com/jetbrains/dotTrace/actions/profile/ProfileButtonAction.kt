/*
 * Holds a callback that receives a configuration id and optional icon.
 */
package com.jetbrains.dotTrace.actions.profile

import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rider.model.ConfigurationId

data class ProfileButtonAction(val action: (ConfigurationId, IconModel?) -> Unit)
