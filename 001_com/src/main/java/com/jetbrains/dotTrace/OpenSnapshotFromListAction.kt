/*
 * Passes the companion's id to the base action and adds no logic.
 */
package com.jetbrains.dotTrace

import com.jetbrains.rider.actions.base.RiderAnActionWithBackendUpdate

class OpenSnapshotFromListAction : RiderAnActionWithBackendUpdate(actionId) {
    companion object {
        private val actionId = ""
    }
}
