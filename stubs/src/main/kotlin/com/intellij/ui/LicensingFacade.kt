// Stand-in for the host's licensing (com.intellij.ui): written from the plug-in's calls alone.
// There is no licence server here: it holds no licence for any product and refuses every request.
package com.intellij.ui

import com.intellij.standin.Host

class LicensingFacade private constructor() {
    /** The stamp of the product's licence; the stand-in holds none. */
    fun getConfirmationStamp(productCode: String): String? = null

    /** Asks for a licence; the stand-in refuses and answers at once. */
    fun requestLicense(productCode: String, message: String?, onAnswer: (Boolean) -> Unit) {
        Host.print("[licensing] licence requested for $productCode: refused")
        onAnswer(false)
    }

    companion object {
        private val instance = LicensingFacade()

        @JvmStatic
        fun getInstance(): LicensingFacade? = instance
    }
}
