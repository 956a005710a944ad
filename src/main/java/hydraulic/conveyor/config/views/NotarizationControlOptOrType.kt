/*
 * Carries the Boolean type that the provider's preread branch hands to read.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class NotarizationControlOptOrType : TypeHolder<Boolean, Type>()
