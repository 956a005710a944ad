package hydraulic.conveyor.config.views

import hydraulic.conveyor.config.views.SigningKeyConfig.AzureKeyVaultView
import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Type builder for the AzureKeyVaultView object.
 */
class AzureKeyVaultLookupType : TypeHolder<AzureKeyVaultView?, Type?>()
