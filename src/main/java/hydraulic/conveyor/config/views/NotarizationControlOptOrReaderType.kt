/*
 * Carries the Boolean type that the reader hands to read.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class NotarizationControlOptOrReaderType : TypeHolder<Boolean, Type>()
