package com.jetbrains.dotCommon.externalAppToolWindow.license

import com.intellij.ui.LicensingFacade

/**
 * Asks the IDE's licensing about a product code. Without the IDE's licensing nothing is known (null).
 */
object CommonCheckLicense {
    private var pending = false

    /** True when the IDE holds a licence for the product, false when it holds none, null when it cannot tell. */
    fun isLicensed(productCode: String): Boolean? {
        val facade = LicensingFacade.getInstance() ?: return null
        return facade.getConfirmationStamp(productCode) != null
    }

    /** Asks the IDE to register a licence for the product; the request stays pending until the IDE answers. */
    fun requestLicense(productCode: String, message: String?, modal: Boolean) {
        val facade = LicensingFacade.getInstance() ?: return
        pending = true
        facade.requestLicense(productCode, message) { pending = false }
    }

    fun isPending(): Boolean = pending
}
