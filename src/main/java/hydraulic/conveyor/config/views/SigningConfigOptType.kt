/*
 * Carries the nullable MacConfig.SigningScripts type used by the provider's one-time preread.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class SigningConfigOptType : TypeHolder<MacConfig.SigningScripts?, Type>()
