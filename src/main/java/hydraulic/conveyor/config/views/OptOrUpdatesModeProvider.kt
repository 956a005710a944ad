/*
 * Creates the delegate for a non-null AppConfig.UpdatesMode property over thisOptOr. defaultValue
 * stands in whenever the lookup yields null.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptOrUpdatesModeProvider(
    private val preread: Boolean,
    private val thisOptOr: Config,
    private val defaultValue: AppConfig.UpdatesMode
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, AppConfig.UpdatesMode>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, AppConfig.UpdatesMode> {
        val key = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // The read asks for the nullable type so that a null result can be replaced by
        // defaultValue. In the other branch the default travels with the config and key, so
        // OptOrUpdatesModeFallbackProperty decides how it is applied.
        return if (preread) OptOrUpdatesModeValueProperty(thisOptOr.read(key, typeTokenOf<AppConfig.UpdatesMode?>().type) ?: defaultValue)
        else OptOrUpdatesModeFallbackProperty(thisOptOr, key, defaultValue)
    }
}
