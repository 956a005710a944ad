package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/** A holder of the reflected type of [T], for the providers that read without a static type. */
inline fun <reified T> typeTokenOf() = object : TypeHolder<T, Type>() {}
