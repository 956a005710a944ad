package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.conveyor.config.views.SigningKeyConfig.AzureKeyVaultView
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
class AzureKeyVaultOptProvider<out T, out D> (
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, AzureKeyVaultView?>> {
    operator override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, AzureKeyVaultView?> {
        // Key is derived once here, e.g. "_azureKeyVault" becomes "azure-key-vault", matching the
        // option list in SigningKeyConfig.
        val k = property.name
            .dropWhile { it == '_' }
            .toCasingStyle(CasingStyle.KEBAB_CASE)

        // Preread reads the value once here, at delegate creation time; without it each access
        // performs a fresh lookup.
        return if (preread) {
            AzureKeyVaultOptValue(
                ConfigReaders.read(config, k, AzureKeyVaultOptType().type)
            )
        } else {
            // The lookup keeps the config and key and reads on each getValue.
            AzureKeyVaultOptLookup(config, k)
        }

    }
}
