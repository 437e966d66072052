// Stand-in for the host's client helpers (com.jetbrains.rdclient.*): written from the plug-in's calls alone.
@file:JvmName("RdclientStandIn")
package com.jetbrains.rdclient.protocol

import com.intellij.openapi.ui.DialogWrapper

fun showProtocolBasedDialog(dialog: DialogWrapper) = dialog.show()
