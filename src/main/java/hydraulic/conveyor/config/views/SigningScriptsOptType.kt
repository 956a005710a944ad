/*
 * Carries the nullable String type for the provider's one-time preread.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class SigningScriptsOptType : TypeHolder<String?, Type>()
