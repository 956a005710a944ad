/*
 * Supplies the type String, through its type property, for config reads.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class RequiredStringTypeHolder : TypeHolder<String, Type>()
