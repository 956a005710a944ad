/*
 * Supplies a delegate for a nullable String property. It reads the key derived from the property
 * name through ConfigReaders, either once up front when preread is set or afresh on each access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Reads an optional string, keyed by the kebab-cased property name. */
class OptProvider(
    private val preread: Boolean,
    private val thisOpt: Config
) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>>{
    override fun provideDelegate(
        thisRef: Any?, property: KProperty<*>
    ): ReadOnlyProperty<Any?, String?> {
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        return if (preread) {
            // The value is captured once here. An absent key gives a property that stays null, and
            // no later lookup happens.
            val o = ConfigReaders.read(thisOpt, name, String::class.java) as String?
            ReadOnlyProperty { _, _ -> o }
        } else {
            ReadOnlyProperty { _, _ -> ConfigReaders.read(thisOpt, name, String::class.java) as String? }
        }
    }
}
