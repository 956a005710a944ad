/*
 * Builds the delegate for a nullable LinuxConfig property backed by thisOpt. provideDelegate
 * derives a config key from the property name. It then either reads the value at once or passes
 * the config and key on to a fallback property.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptLinuxConfigProvider(
    private val preread: Boolean,
    private val thisOpt: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, LinuxConfig?>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, LinuxConfig?> {
        // Leading underscores are dropped before kebab-casing, so a property named _linuxSettings
        // looks up linux-settings.
        val key = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        return if (preread) OptLinuxConfigValueProperty(thisOpt.read(key, typeTokenOf<LinuxConfig?>().type))
        else OptLinuxConfigFallbackProperty(thisOpt, key)
    }
}
