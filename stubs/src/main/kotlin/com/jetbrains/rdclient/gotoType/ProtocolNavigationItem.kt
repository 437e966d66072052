// Stand-in for the host's go-to items (com.jetbrains.rdclient.gotoType): written from the plug-in's calls alone.
package com.jetbrains.rdclient.gotoType

import com.jetbrains.rd.ide.model.GotoSessionKey
import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ide.model.SearchPopupModel

/** An item that a back-end go-to session found, with the popup model that opens it; key is the session's. */
class ProtocolNavigationItem(val key: GotoSessionKey?, val searchPopup: SearchPopupModel, val searchItemData: SearchItemData) {
    override fun toString() = searchItemData.name
}
