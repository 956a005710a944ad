/*
 * Supplies the type Int?, through its type property, for NotarizationControlOptReader.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class NotarizationControlOptType : TypeHolder<Int?, Type>()
