// Stand-in for the maker's Kotlin utility library (hydraulic.kotlin.utils.text): only the members this program calls.
package hydraulic.kotlin.utils.text

enum class CasingStyle { KEBAB_CASE }

/**
 * Splits camel case into words, a run of capitals being one word ("downloadBaseURL" gives download, base,
 * url; "overrideAPPDATAEnv" gives override, appdata, env), and joins them in [style].
 */
fun String.toCasingStyle(style: CasingStyle): String {
    val words = ArrayList<String>()
    val word = StringBuilder()
    fun flush() {
        if (word.isNotEmpty()) words += word.toString().lowercase()
        word.clear()
    }
    for ((i, c) in withIndex()) {
        if (c == '-' || c == '_' || c.isWhitespace()) {
            flush()
            continue
        }
        if (c.isUpperCase() && word.isNotEmpty() && (!this[i - 1].isUpperCase() || getOrNull(i + 1)?.isLowerCase() == true))
            flush()
        word.append(c)
    }
    flush()
    return when (style) {
        CasingStyle.KEBAB_CASE -> words.joinToString("-")
    }
}

/** One item a line, each after a bullet. */
fun <T> Iterable<T>.bulletedList(transform: (T) -> String = { it.toString() }): String =
    joinToString("\n") { " • " + transform(it) }

/** One item a line, each line ended by [separator] (the last one too), as in a text file. */
fun <T> Iterable<T>.joinToLines(separator: String = "\n", transform: ((T) -> CharSequence)? = null): String =
    joinToString("") { (transform?.invoke(it) ?: it.toString()).toString() + separator }

fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }

fun String.splitToLineList(): List<String> = lines()

/** A word of a command line; [unquotedWord] is its text with the quoting removed. */
class QuotedWord(val unquotedWord: String)

/** Splits a command line at unquoted white space; single or double quotes group words. */
fun String.splitQuoted(): List<QuotedWord> {
    val words = ArrayList<QuotedWord>()
    val word = StringBuilder()
    var quote: Char? = null
    var inWord = false
    for (c in this) {
        when {
            quote != null && c == quote -> quote = null
            quote != null -> word.append(c)
            c == '"' || c == '\'' -> { quote = c; inWord = true }
            c.isWhitespace() -> {
                if (inWord) words += QuotedWord(word.toString())
                word.clear()
                inWord = false
            }
            else -> { word.append(c); inWord = true }
        }
    }
    if (inWord) words += QuotedWord(word.toString())
    return words
}

/** Expands shell-style braces: "a{,.b}{c,d}" gives ac, ad, a.bc, a.bd. */
fun braceExpand(pattern: String): List<String> {
    val open = pattern.indexOf('{')
    if (open < 0) return listOf(pattern)
    var depth = 0
    val alternatives = ArrayList<String>()
    var start = open + 1
    for (i in open until pattern.length) {
        when (pattern[i]) {
            '{' -> depth++
            ',' -> if (depth == 1) { alternatives += pattern.substring(start, i); start = i + 1 }
            '}' -> if (--depth == 0) {
                alternatives += pattern.substring(start, i)
                val prefix = pattern.substring(0, open)
                val suffix = pattern.substring(i + 1)
                return alternatives.flatMap { braceExpand(prefix + it + suffix) }
            }
        }
    }
    throw IllegalArgumentException("Unbalanced braces in $pattern")
}
