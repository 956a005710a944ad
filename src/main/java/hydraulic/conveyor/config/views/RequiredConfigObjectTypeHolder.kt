/*
 * Supplies the type ConfigObject, through its type property, for config reads.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigObject
import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class RequiredConfigObjectTypeHolder : TypeHolder<ConfigObject, Type>()
