/*
 * Names a TypeHolder specialised to Config and Type, adding no members.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class JVMConfigSpecialOptAndConvertOr1: TypeHolder<Config, Type>()
