/*
 * Delegates a String property to one config path and reads it again on every access, keeping the
 * Config rather than a value read in advance.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Reads the key on every access.
 */
class JVMConfigLauncherSpecialOptDefault2Deferred(
    private val config: Config,
    private val path: String,
) : ReadOnlyProperty<Any?, String> {
    /**
     * Reads as Any with JVMConfigLauncherSpecialOptDefault2Type's type, then casts to String, so a
     * non-String value throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun getValue(thisRef: Any?, property: KProperty<*>): String =
        read<Any>(
            config,
            path,
            JVMConfigLauncherSpecialOptDefault2Type().type,
        ) as String
}
