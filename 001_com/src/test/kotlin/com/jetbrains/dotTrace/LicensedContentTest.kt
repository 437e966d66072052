package com.jetbrains.dotTrace

import com.intellij.standin.Host
import com.jetbrains.rd.util.lifetime.Lifetime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import javax.swing.JPanel

class LicensedContentTest {
  @Test
  fun `licensed content stops at the wrapper's empty string table, before the licence check`() {
    Host.echo = false
    Host.start(File("."), listOf("001_com"), javaClass.classLoader)
    Host.openProject(File("example/SampleSolution"))
    val error = assertThrows<ExceptionInInitializerError> { licensedContentWrapper(Lifetime.Eternal, JPanel()) }
    val cause = error.cause as StringIndexOutOfBoundsException
    assertEquals("unpackBlock", cause.stackTrace.first { it.className == "com.jetbrains.dotTrace.LicenseContentWrapperKt" }.methodName)
  }
}
