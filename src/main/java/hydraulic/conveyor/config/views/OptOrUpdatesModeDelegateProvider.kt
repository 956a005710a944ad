/*
 * Supplies the delegate for an updates-mode property, either reading the value immediately or
 * handing the key to a lazy delegate, depending on preread. In both branches defaultValue stands
 * in for an absent key.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.conveyor.config.views.AppConfig.UpdatesMode
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptOrUpdatesModeDelegateProvider(
    private val preread: Boolean,
    private val config: Config,
    private val defaultValue: UpdatesMode
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, UpdatesMode>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, UpdatesMode> {
        val kebab = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        // With preread, the read happens here at property initialization.
        return if (preread) {
            val type = OptUpdatesModeTypeHolder().type
            val rawValue = ConfigReaders.read(config, kebab, type)
            // An absent key falls back to defaultValue, so the delegate holds a non-null mode.
            PrereadUpdatesModeProperty(rawValue ?: defaultValue)
        } else {
            // No read here; config, key and default are passed on unevaluated.
            LazyUpdatesModeProperty(config, kebab, defaultValue)
        }
    }
}
