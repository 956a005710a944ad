/*
 * Supplies a delegate for a nullable Path property. It derives the config key from the property
 * name and looks it up through ConfigReaders, either once when the delegate is created or again on
 * each read, depending on preread.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.nio.file.Path
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Reads an optional path, keyed by the kebab-cased property name. */
class AsarOrderingProvider(
    private val preread: Boolean,
    private val thisOpt: Config
) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Path?>>{
    override fun provideDelegate(
        thisRef: Any?, property: KProperty<*>
    ): ReadOnlyProperty<Any?, Path?> {
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        return if (preread) {
            // Reading here ties any failure from the lookup to building the owning object; an
            // absent key stays null for every later get.
            val o = ConfigReaders.read(thisOpt, name, Path::class.java) as Path?
            ReadOnlyProperty { _, _ -> o }
        } else {
            ReadOnlyProperty { _, _ -> ConfigReaders.read(thisOpt, name, Path::class.java) as Path? }
        }
    }
}
