/*
 * TypeHolder that captures nullable Int, giving a type token for Int? reads.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class NotarizationControlOptDefault1Type : TypeHolder<Int?, Type>()
