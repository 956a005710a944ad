// Stand-in for the maker's task framework (hydraulic.factory.config): the remap rules of AbstractLayoutTreeTask.
package hydraulic.factory.config

// Rules that rename or drop paths, tried in order; the first that matches decides, and a path no rule matches is
// kept as it is. "-GLOB" drops what matches. "FROM -> TO" renames: a path matching FROM becomes TO, and when FROM
// ends in a "**" segment (or names a directory the path is in) the rest of the path is kept below TO, so with
// "Electron.app/Contents/** -> Contents" the file Electron.app/Contents/Info.plist becomes Contents/Info.plist.
// A plain GLOB keeps what matches. Globs use * within a path segment and ** across segments.
internal class RemapRules(rules: List<String>) {
    private sealed class Rule {
        class Drop(val glob: Regex) : Rule()
        class Keep(val glob: Regex) : Rule()
        class Rename(val from: String, val to: String) : Rule()
    }

    private val rules: List<Rule> = rules.map { it.trim() }.filter { it.isNotEmpty() }.map { r ->
        when {
            r.startsWith("-") -> Rule.Drop(globToRegex(r.drop(1).trim()))
            "->" in r -> Rule.Rename(r.substringBefore("->").trim().trimEnd('/'), r.substringAfter("->").trim())
            else -> Rule.Keep(globToRegex(r.removePrefix("+").trim()))
        }
    }

    /** Where [path] (relative, '/'-separated) goes, or null to leave it out. */
    fun map(path: String): String? {
        for (rule in rules) {
            when (rule) {
                is Rule.Drop -> if (rule.glob.matches(path)) return null
                is Rule.Keep -> if (rule.glob.matches(path)) return path
                is Rule.Rename -> rename(rule, path)?.let { return it }
            }
        }
        return path
    }

    private fun rename(rule: Rule.Rename, path: String): String? {
        val base = rule.from.removeSuffix("/**")
        val segments = path.split('/')
        if (rule.from == base && globToRegex(base).matches(path))
            return if (rule.to.endsWith("/")) rule.to + segments.last() else rule.to
        // FROM ending in a "**" segment, or a directory named FROM: keep what lies below it.
        if ("**" in base) return null
        val n = base.split('/').size
        if (segments.size <= n || !globToRegex(base).matches(segments.take(n).joinToString("/"))) return null
        return (rule.to.trimEnd('/').let { if (it.isEmpty()) "" else "$it/" }) + segments.drop(n).joinToString("/")
    }

    companion object {
        fun globToRegex(glob: String): Regex {
            val sb = StringBuilder()
            var i = 0
            var inBraces = false
            while (i < glob.length) {
                val c = glob[i]
                when {
                    glob.startsWith("**/", i) -> { sb.append("(?:.*/)?"); i += 2 }
                    glob.startsWith("**", i) -> { sb.append(".*"); i++ }
                    c == '*' -> sb.append("[^/]*")
                    c == '?' -> sb.append("[^/]")
                    c == '{' -> { sb.append("(?:"); inBraces = true }
                    c == '}' && inBraces -> { sb.append(")"); inBraces = false }
                    c == ',' && inBraces -> sb.append("|")
                    else -> sb.append(Regex.escape(c.toString()))
                }
                i++
            }
            return Regex(sb.toString())
        }
    }
}
