// Stand-in for the host's message boxes (com.intellij.openapi.ui): written from the plug-in's calls alone.
// A message box prints itself and takes its answer from the start's queued button: answers; none is No.
package com.intellij.openapi.ui

import com.intellij.openapi.util.StandInIcon
import com.intellij.standin.Host
import javax.swing.Icon

object Messages {
    const val YES = 0
    const val NO = 1

    @JvmStatic
    fun getQuestionIcon(): Icon = StandInIcon("Messages.Question")

    @JvmStatic
    fun showYesNoDialog(message: String?, title: String?, icon: Icon?): Int {
        Host.print("[message] $title: $message (Yes/No)")
        val yes = Host.takeAnswer("button").equals("Yes", ignoreCase = true)
        Host.print("[message] ${if (yes) "Yes" else "No"}")
        return if (yes) YES else NO
    }
}
