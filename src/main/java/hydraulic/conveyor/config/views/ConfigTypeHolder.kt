/*
 * Specializes the generic TypeHolder for Config with reflective Type.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class ConfigTypeHolder : TypeHolder<Config, Type>()
