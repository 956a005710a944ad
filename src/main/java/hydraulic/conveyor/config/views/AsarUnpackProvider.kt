/*
 * Supplies a delegate for a non-null List<String> property that falls back to default when
 * ConfigReaders finds nothing under the kebab-cased key. preread decides whether the lookup and
 * fallback run once, when the property is initialised, or on every get.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/** Reads a list of strings, keyed by the kebab-cased property name, falling back to [default]. */
class AsarUnpackProvider(
    private val preread: Boolean,
    private val thisOptOr: Config,
    private val default: Any?
) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>>{
    @Suppress("UNCHECKED_CAST")
    @OptIn(ExperimentalStdlibApi::class)
    override fun provideDelegate(
        thisRef: Any?, property: KProperty<*>
    ): ReadOnlyProperty<Any?, List<String>> {
        // Leading underscores are stripped first, so a property named _unpack reads the same key
        // as unpack.
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val type = typeOf<List<String>>().javaType
        return if (preread) {
            var o = ConfigReaders.read(thisOptOr, name, type)
            if (o == null) o = default
            // The cast checks only the erased List type, so the elements are not verified. A
            // missing key with a null default makes this cast throw.
            val value = o as List<String>
            ReadOnlyProperty { _, _ -> value }
        } else {
            ReadOnlyProperty { _, _ -> (ConfigReaders.read(thisOptOr, name, type) ?: default) as List<String> }
        }
    }
}
