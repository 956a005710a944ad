package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.conveyor.config.views.SigningKeyConfig.DigiCertONEView
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Delegator for Optional fields
 * - The value is either read up front or looked up on each access, depending on [preread].
 * - Internally, field name is kebab cased, with leading underscores dropped.
 */
class DigiCertOneOptProvider<out T, out D> (
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, DigiCertONEView?>> {
    operator override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, DigiCertONEView?> {
        // Leading underscores are dropped before kebab casing, so a backing property named
        // "_fooBar" reads the key "foo-bar".
        val k = property.name
            .dropWhile { it == '_' }
            .toCasingStyle(CasingStyle.KEBAB_CASE)

        // With preread the config is read once, when the delegate is provided; otherwise every
        // access reads the config again.
        return if (preread) {
            DigiCertOneOptValue(
                ConfigReaders.read(config, k, DigiCertOneOptType().type)
            )
        } else {
            // Each read goes through ConfigReaders, so later access sees the config as it is then.
            DigiCertOneOptLookup(config, k)
        }

    }
}
