package hydraulic.conveyor.config.views

/** A user's script as shown in summaries and cache keys. */
fun renderUserDefinedScript(script: String?): String = script?.trimIndent() ?: "<none>"

/**
 * Without this rename, both functions compile to the same JVM signature.
 */
@JvmName("renderUserDefinedScriptOf")
fun String?.renderUserDefinedScript(): String = renderUserDefinedScript(this)
