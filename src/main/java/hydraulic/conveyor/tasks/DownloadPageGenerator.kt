package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.CPUArchitecture
import java.nio.file.Files
import java.nio.file.Path
import org.unbescape.html.HtmlEscape

/**
 * Builds a key such as "debianAmd64" from an identifier "amd64" by uppercasing only its first
 * character.
 */
fun debianDownloadName(cpu: CPUArchitecture): String {
    val identifier = cpu.identifier
    val identifierCapitalized = identifier.replaceFirstChar(Char::uppercaseChar)

    return "debian$identifierCapitalized"
}

/**
 * Renders the download page from a template: the site inputs' download.html when [siteInputDir] holds one, else the
 * built-in one. The template's `{{lang}}`, `{{title}}`, `{{display-name}}`, `{{version}}`, `{{theme}}`,
 * `{{extra-header-html}}`, `{{icon}}`, `{{downloads}}` and `{{badge}}` are filled in.
 */
class DownloadPageGenerator(private val siteInputDir: Path?) {
    /** One page per language of the site, by language code. */
    fun generate(params: DownloadPageParams): Map<String, String> {
        val template = siteInputDir?.resolve("download.html")?.let { Files.readString(it) }
            ?: DownloadPageGenerator::class.java.getResourceAsStream("download.html")!!.use { String(it.readBytes()) }
        return params.siteLanguages.associateWith { render(template, it, params) }
    }

    private fun render(template: String, lang: String, params: DownloadPageParams): String {
        val downloads = DOWNLOAD_LABELS.mapNotNull { (key, label) ->
            params.downloads[key]?.let { "<li><a href=\"${esc(it.url)}\">${esc(label)}</a></li>" }
        }
        val values = mapOf(
            "lang" to esc(lang),
            "title" to esc(params.htmlTitle),
            "display-name" to esc(params.displayName),
            "version" to esc(params.version),
            "theme" to esc(params.theme),
            "extra-header-html" to params.extraHeaderHTML,
            "icon" to (params.iconFile?.let { "<img src=\"${esc(it)}\" width=\"${params.iconSize}\" height=\"${params.iconSize}\" alt=\"\">" } ?: ""),
            "downloads" to downloads.joinToString("\n"),
            "badge" to if (params.showConveyorBadge) "<footer>Packaged with Conveyor</footer>" else "",
        )
        return Regex("\\{\\{([a-z-]+)}}").replace(template) { values[it.groupValues[1]] ?: it.value }
    }

    private fun esc(s: String) = HtmlEscape.escapeHtml5(s)

    private companion object {
        /** The kinds of download the page links to, in the order shown. */
        val DOWNLOAD_LABELS = listOf(
            "exe" to "Windows installer",
            "appinstaller" to "Windows App Installer (Intel)",
            "msix" to "Windows MSIX package (Intel)",
            "winzip" to "Windows zip (Intel)",
            "appinstallerArm" to "Windows App Installer (ARM)",
            "msixArm" to "Windows MSIX package (ARM)",
            "winzipArm" to "Windows zip (ARM)",
            "macAarch64" to "macOS (Apple Silicon)",
            "macAmd64" to "macOS (Intel)",
            "macScript" to "macOS launch script",
            "debianAmd64" to "Debian and Ubuntu package (Intel)",
            "debianAarch64" to "Debian and Ubuntu package (ARM)",
            "tarballAmd64" to "Linux tarball (Intel)",
            "tarballAarch64" to "Linux tarball (ARM)",
        )
    }
}
