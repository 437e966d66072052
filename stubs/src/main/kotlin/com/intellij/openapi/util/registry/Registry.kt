// Stand-in for the host's registry (com.intellij.openapi.util.registry): written from the plug-in's calls alone.
// Keys live for the run; a value set before a key is added (the start's registry: step) is kept.
package com.intellij.openapi.util.registry

class RegistryValue(val key: String, var description: String, var defaultValue: String, var isRestartRequired: Boolean) {
    internal var setValue: String? = null

    fun asString(): String = setValue ?: defaultValue
    fun asInteger(): Int = asString().trim().toInt()
    fun asBoolean(): Boolean = asString().trim().toBoolean()
    fun isChangedFromDefault(): Boolean = setValue != null && setValue != defaultValue

    fun setValue(value: String) {
        setValue = value
    }

    fun resetToDefault() {
        setValue = null
    }

    override fun toString() = "$key=${asString()} (default ${defaultValue}${if (isRestartRequired) ", restart required" else ""}): $description"
}

class Registry {
    companion object {
        private val values = LinkedHashMap<String, RegistryValue>()

        @JvmStatic
        fun addKey(key: String, description: String, defaultValue: String, restartRequired: Boolean) {
            val value = values.getOrPut(key) { RegistryValue(key, description, defaultValue, restartRequired) }
            value.description = description
            value.defaultValue = defaultValue
            value.isRestartRequired = restartRequired
        }

        @JvmStatic
        fun get(key: String): RegistryValue = values.getOrPut(key) { RegistryValue(key, "", "", false) }

        @JvmStatic
        fun intValue(key: String): Int = get(key).asInteger()

        @JvmStatic
        fun `is`(key: String): Boolean = get(key).asBoolean()

        @JvmStatic
        fun stringValue(key: String): String = get(key).asString()

        /** A new start forgets the keys and values of the one before. */
        internal fun clearForStart() = values.clear()

        /** Every key that has a description, in the order added. */
        @JvmStatic
        fun all(): List<RegistryValue> = values.values.filter { it.description.isNotEmpty() }
    }
}
