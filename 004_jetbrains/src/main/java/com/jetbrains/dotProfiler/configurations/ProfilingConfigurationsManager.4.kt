package com.jetbrains.dotProfiler.configurations

import com.intellij.openapi.components.Service
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rider.model.DotProfilingConfigurationsHost
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandles

@Service(Service.Level.PROJECT)
class ProfilingConfigurationsManager : LifetimedService() {

    class ProtocolListener : SolutionExtListener<DotProfilingConfigurationsHost> {

        companion object {
            private val encodedStrings: Array<String?>
            private val decodedStrings: Array<String?>

            // Splits two packed sources into length-prefixed chunks and XOR-decodes each chunk into the table
            init {
                val table = arrayOfNulls<String>(5)
                var count = 0
                var source = ""
                var sourceLength = "".length
                var chunkLength = 8
                var position = -1
                outer@ while (true) {
                    var key = 69
                    position++
                    var chunk = source.substring(position, position + chunkLength)
                    var mode = -1
                    while (true) {
                        val currentMode = mode
                        val chars = chunk.toCharArray()
                        val charCount = chars.size
                        var index = 0
                        val chunkKey = key
                        var checkDone = charCount > 1
                        decode@ while (true) {
                            if (checkDone) {
                                if (charCount <= index) {
                                    val value = String(chars).intern()
                                    when (currentMode) {
                                        0 -> {
                                            table[count++] = value
                                            position += chunkLength
                                            if (position >= sourceLength) {
                                                break@outer
                                            }
                                            chunkLength = source[position].code
                                        }
                                        else -> {
                                            table[count++] = value
                                            position += chunkLength
                                            if (position < sourceLength) {
                                                chunkLength = source[position].code
                                                continue@outer
                                            }
                                            source = ""
                                            sourceLength = "".length
                                            chunkLength = 2
                                            position = -1
                                        }
                                    }
                                    key = 74
                                    position++
                                    chunk = source.substring(position, position + chunkLength)
                                    mode = 0
                                    break@decode
                                }
                                checkDone = false
                                continue@decode
                            }
                            var charIndex = index
                            while (true) {
                                val mask = when (index % 7) {
                                    0 -> 6
                                    1 -> 82
                                    2 -> 119
                                    3 -> 108
                                    4 -> 88
                                    5 -> 22
                                    else -> 75
                                }
                                chars[charIndex] = (chars[charIndex].code xor (chunkKey xor mask)).toChar()
                                index++
                                if (chunkKey != 0) {
                                    checkDone = true
                                    break
                                }
                                charIndex = chunkKey
                            }
                        }
                    }
                }
                encodedStrings = table
                decodedStrings = arrayOfNulls(5)
            }
        }
    }

    companion object {


		private lateinit var encodedStrings: Array<String>
		private lateinit var decodedStrings: Array<String>


        // Each helper links its call site once, caching it (or the linkage error) in its cell, then invokes the target
        private fun `siteCall9`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(10)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(10, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(10, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall10`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(11)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(11, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(11, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall11`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(12)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(12, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(12, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall12`(first: Long, second: Long): Int {
            var linked = CallSiteLinkage.cells.get(13)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type1`())
                        linked = CallSiteLinkage.keep(13, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(13, null, error)
                }
            }

            var result: Int
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(first, second) as Int
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall13`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(14)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(14, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(14, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall14`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(15)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(15, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(15, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall15`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(16)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(16, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(16, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall16`(first: Long, second: Long): Int {
            var linked = CallSiteLinkage.cells.get(17)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type1`())
                        linked = CallSiteLinkage.keep(17, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(17, null, error)
                }
            }

            var result: Int
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(first, second) as Int
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall17`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(18)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(18, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(18, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall18`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(19)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(19, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(19, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall19`(first: Long, second: Long): Int {
            var linked = CallSiteLinkage.cells.get(20)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type1`())
                        linked = CallSiteLinkage.keep(20, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(20, null, error)
                }
            }

            var result: Int
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(first, second) as Int
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall20`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(21)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(21, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(21, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall21`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(22)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(22, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(22, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall22`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(23)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(23, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(23, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall23`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(24)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(24, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(24, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall24`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(25)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(25, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(25, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall25`(first: Long, second: Long): Int {
            var linked = CallSiteLinkage.cells.get(26)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type1`())
                        linked = CallSiteLinkage.keep(26, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(26, null, error)
                }
            }

            var result: Int
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(first, second) as Int
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall26`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(27)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(27, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(27, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall27`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(28)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(28, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(28, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall28`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(29)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(29, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(29, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall29`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(30)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(30, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(30, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall30`(first: Long, second: Long): Int {
            var linked = CallSiteLinkage.cells.get(31)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type1`())
                        linked = CallSiteLinkage.keep(31, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(31, null, error)
                }
            }

            var result: Int
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(first, second) as Int
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall31`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(32)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(32, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(32, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall32`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(33)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(33, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(33, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall33`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(34)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(34, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(34, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall34`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(35)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(35, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(35, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall35`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(36)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(36, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(36, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall36`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(37)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(37, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(37, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun `siteCall37`(subject: Any, first: Long, second: Long): IllegalStateException {
            var linked = CallSiteLinkage.cells.get(38)
            if (linked == null) {
                try {
                        var site = CallSiteLinkage.site(`handle0`(), MethodHandles.lookup(), "", `type3`())
                        linked = CallSiteLinkage.keep(38, site, null)
                }
                catch (error: LinkageError) {
                    linked = CallSiteLinkage.keep(38, null, error)
                }
            }

            var result: IllegalStateException
            try {
                var callSite = linked.get() as CallSite
                var handle = callSite.target
                result = handle.invokeExact(subject, first, second) as IllegalStateException
                return result
            }
            catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

    }
}
