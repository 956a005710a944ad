/*
 * Specializes the generic TypeHolder for ConfigValue with reflective Type.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigValue
import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class ConfigValueTypeHolder : TypeHolder<ConfigValue, Type>()
