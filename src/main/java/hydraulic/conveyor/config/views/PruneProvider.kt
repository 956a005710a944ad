/*
 * Supplies a delegate for a non-null Boolean property. It reads the kebab-cased key through
 * ConfigReaders and substitutes default when nothing is found, once at delegate creation if
 * preread is set, otherwise on every get.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Reads a boolean, keyed by the kebab-cased property name, falling back to [default]. */
class PruneProvider(
    private val preread: Boolean,
    private val thisOptOr: Config,
    private val default: Any?
) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean>>{
    override fun provideDelegate(
        thisRef: Any?, property: KProperty<*>
    ): ReadOnlyProperty<Any?, Boolean> {
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // javaObjectType is the boxed java.lang.Boolean class, not the primitive boolean, so the
        // read is typed as an object that may come back null.
        val type = Boolean::class.javaObjectType
        return if (preread) {
            var o = ConfigReaders.read(thisOptOr, name, type)
            if (o == null) o = default
            // When the key is absent, default must itself be a Boolean; ElectronConfig passes
            // true.
            val value = o as Boolean
            ReadOnlyProperty { _, _ -> value }
        } else {
            ReadOnlyProperty { _, _ -> (ConfigReaders.read(thisOptOr, name, type) ?: default) as Boolean }
        }
    }
}
