/*
 * Supplies a delegate for a non-null String property. It reads the kebab-cased key through
 * ConfigReaders and uses default when the result is null, either once at delegate creation or on
 * every read.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Reads a string, keyed by the kebab-cased property name, falling back to [default]. */
class AsarVersionProvider(
    private val preread: Boolean,
    private val thisOptOr: Config,
    private val default: Any?
) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>>{
    override fun provideDelegate(
        thisRef: Any?, property: KProperty<*>
    ): ReadOnlyProperty<Any?, String> {
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        return if (preread) {
            var o = ConfigReaders.read(thisOptOr, name, String::class.java)
            if (o == null) o = default
            // With no configured value, default takes its place. A null default would fail this
            // cast, so callers pass a non-null string such as the "3.2.7" that ElectronConfig
            // uses.
            val value = o as String
            ReadOnlyProperty { _, _ -> value }
        } else {
            ReadOnlyProperty { _, _ -> (ConfigReaders.read(thisOptOr, name, String::class.java) ?: default) as String }
        }
    }
}
