/*
 * A TypeHolder over non-null String, unlike AwsOptType's nullable one.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class AwsReqType1: TypeHolder<String, Type>()
