/*
 * Builds the AppxManifest.xml text from the MSIX configuration and the publisher's X.500
 * principal. render fills one fixed template with the identity, properties and optional
 * virtualization block, and calls application once per launcher. Only the first visible launcher
 * gets the URL schemes, file associations and start-at-login task. Blank lines left by absent
 * optional parts are dropped before the text is returned or, with validate, handed to
 * validateMSIXManifest.
 */
package hydraulic.conveyor.win

import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.conveyor.app.xmlEscape
import hydraulic.conveyor.config.views.FileAssociation
import hydraulic.conveyor.config.views.MSIXConfig
import hydraulic.cryptography.getSubjectNameComponentOrNull
import org.bouncycastle.asn1.x500.X500Name
import javax.security.auth.x500.X500Principal

/**
 * Renders the AppxManifest.xml of a desktop app's MSIX: its identity, one Application per launcher, URL schemes,
 * file associations, the start-at-login task and file system virtualization exclusions. When [validate] is set the
 * result is checked against the bundled schemas.
 */
class MSIXManifestRenderer(
    private val manifestRenderingInfo: MSIXConfig,
    private val validate: Boolean,
    private val cpu: CPUArchitecture,
    private val startAtLogin: Boolean,
    private val urlSchemes: List<String>,
    private val fileAssociations: List<FileAssociation>,
    private val fileSystemExclusions: List<String>,
) {
    /**
     * An EXE the package starts, by its path inside the package. A visible one gets a Start menu entry. With
     * [realExe], [path] is a program that runs first and is given the name of the app's real EXE.
     */
    data class Launcher(val path: String, val visible: Boolean, val realExe: String? = null)

    fun render(publisher: X500Principal, launchers: List<Launcher>): String {
        val info = manifestRenderingInfo
        /**
         * Re-parses the principal's DER encoding so that single attributes such as CN can be
         * looked up.
         */
        val x500 = X500Name.getInstance(publisher.encoded)
        /**
         * Fallback order: the name MSIXPackageIdentity derives from the principal, then the
         * subject's CN, then the app's display name.
         */
        val publisherDisplayName = MSIXPackageIdentity.publisherDisplayNameFromPrincipal(publisher)
            ?: getSubjectNameComponentOrNull(x500, "CN") ?: info.displayName
        /**
         * Entries already in the $(...) form pass through unchanged. Otherwise the first segment
         * becomes a known folder: LocalAppData\Foo\Bar gives $(KnownFolder:LocalAppData)\Foo\Bar,
         * and LocalAppData alone gives $(KnownFolder:LocalAppData).
         */
        val exclusions = (fileSystemExclusions + info.excludedDirectories).map { dir ->
            if (dir.startsWith("$(")) dir else "$(KnownFolder:${dir.substringBefore('\\')})\\${dir.substringAfter('\\', "")}".removeSuffix("\\")
        }
        /**
         * Empty when there are no exclusions, so no element is written and the blank-line filter
         * removes what remains of its line.
         */
        val virtualization = if (exclusions.isEmpty()) "" else """
            |    <virtualization:FileSystemWriteVirtualization>
            |      <virtualization:ExcludedDirectories>
            |${exclusions.joinToString("\n") { "        <virtualization:ExcludedDirectory>${it.xmlEscape()}</virtualization:ExcludedDirectory>" }}
            |      </virtualization:ExcludedDirectories>
            |    </virtualization:FileSystemWriteVirtualization>""".trimMargin("|")
        /**
         * indexOfFirst gives -1 when no launcher is visible; then none is primary, and no
         * protocol, association or startup extension is written.
         */
        val applications = launchers.mapIndexed { index, launcher -> application(index, launcher, index == launchers.indexOfFirst { it.visible }) }
        /**
         * trimMargin strips each line up to its '|', and interpolated lines without one are kept
         * as they are. additionalPropertiesXml and packageExtensionsXml go in as raw, unescaped
         * XML. Blank lines are then removed, and the text ends with a single newline.
         */
        val manifest = """
            |<?xml version="1.0" encoding="utf-8"?>
            |<Package xmlns="http://schemas.microsoft.com/appx/manifest/foundation/windows10"
            |         xmlns:uap="http://schemas.microsoft.com/appx/manifest/uap/windows10"
            |         xmlns:uap3="http://schemas.microsoft.com/appx/manifest/uap/windows10/3"
            |         xmlns:uap10="http://schemas.microsoft.com/appx/manifest/uap/windows10/10"
            |         xmlns:desktop="http://schemas.microsoft.com/appx/manifest/desktop/windows10"
            |         xmlns:rescap="http://schemas.microsoft.com/appx/manifest/foundation/windows10/restrictedcapabilities"
            |         xmlns:virtualization="http://schemas.microsoft.com/appx/manifest/virtualization/windows10"
            |         IgnorableNamespaces="uap uap3 uap10 desktop rescap virtualization">
            |  <Identity Name="${info.identityName.xmlEscape()}" Publisher="${MSIXPackageIdentity.formatX500NameForWindows(publisher).xmlEscape()}" Version="${info.versionQuad}" ProcessorArchitecture="${getMicrosoftName(cpu)}"/>
            |  <Properties>
            |    <DisplayName>${info.displayName.xmlEscape()}</DisplayName>
            |    <PublisherDisplayName>${publisherDisplayName.xmlEscape()}</PublisherDisplayName>
            |    <Logo>${STORE_LOGO_FILE.replace('/', '\\')}</Logo>$virtualization
            |${info.additionalPropertiesXml ?: ""}
            |  </Properties>
            |  <Dependencies>
            |    <TargetDeviceFamily Name="Windows.Desktop" MinVersion="10.0.17763.0" MaxVersionTested="10.0.22621.0"/>
            |  </Dependencies>
            |  <Resources>
            |    <Resource Language="en-us"/>
            |  </Resources>
            |  <Capabilities>
            |    <rescap:Capability Name="runFullTrust"/>
            |  </Capabilities>
            |  <Applications>
            |${applications.joinToString("\n")}
            |  </Applications>
            |${info.packageExtensionsXml?.let { "  <Extensions>\n$it\n  </Extensions>" } ?: ""}
            |</Package>
            |""".trimMargin("|").lines().filter { it.isNotBlank() }.joinToString("\n", postfix = "\n")
        /**
         * With validate, whatever validateMSIXManifest returns for the finished text is the
         * result.
         */
        return if (validate) validateMSIXManifest(manifest) else manifest
    }

    private fun application(index: Int, launcher: Launcher, primary: Boolean): String {
        val info = manifestRenderingInfo
        // The first application keeps the configured id, and later ones get a number counting from
        // 2: "App", "App2", "App3".
        val id = if (index == 0) info.applicationId else info.applicationId + (index + 1)
        // Escaped once and reused in every attribute, with '/' turned into '\' as the manifest
        // writes package paths.
        val exe = launcher.path.replace('/', '\\').xmlEscape()
        val extensions = ArrayList<String>()
        // Every launcher gets an execution alias named after its EXE's file name, e.g.
        // "bin/tool.exe" gives the alias "tool.exe".
        extensions += """
            |        <uap3:Extension Category="windows.appExecutionAlias" Executable="$exe" EntryPoint="Windows.FullTrustApplication">
            |          <uap3:AppExecutionAlias><desktop:ExecutionAlias Alias="${exe.substringAfterLast('\\')}"/></uap3:AppExecutionAlias>
            |        </uap3:Extension>""".trimMargin("|")
        if (primary) {
            for (scheme in urlSchemes)
                extensions += """        <uap:Extension Category="windows.protocol"><uap:Protocol Name="${scheme.xmlEscape()}"/></uap:Extension>"""
            // Associations with no extensions are skipped, and i counts only the ones kept, so
            // fallback names run type0, type1 and so on.
            for ((i, association) in fileAssociations.filter { it.extensions.isNotEmpty() }.withIndex()) {
                // Each extension becomes a lowercased FileType with a leading dot, each carrying
                // the association's MIME type when it has one.
                val types = association.extensions.joinToString("") { ext ->
                    val contentType = association.mimeType?.let { " ContentType=\"${it.xmlEscape()}\"" } ?: ""
                    "<uap:FileType$contentType>.${ext.lowercase().xmlEscape()}</uap:FileType>"
                }
                // The first extension, lowercased, with everything but letters, digits, '-', '_'
                // and '.' removed: "Foo Bar" gives "foobar". When nothing is left, the name falls
                // back to type<i>.
                val name = association.extensions.first().lowercase().filter { it.isLetterOrDigit() || it in "-_." }.ifEmpty { "type$i" }
                extensions += """        <uap:Extension Category="windows.fileTypeAssociation"><uap:FileTypeAssociation Name="${name.xmlEscape()}"><uap:SupportedFileTypes>$types</uap:SupportedFileTypes></uap:FileTypeAssociation></uap:Extension>"""
            }
            if (startAtLogin)
                extensions += """        <desktop:Extension Category="windows.startupTask" Executable="$exe" EntryPoint="Windows.FullTrustApplication"><desktop:StartupTask TaskId="StartAtLogin" Enabled="true" DisplayName="${info.displayName.xmlEscape()}"/></desktop:Extension>"""
        }
        // With realExe, the launcher is started with the real EXE's name as its parameters.
        val parameters = launcher.realExe?.let { " uap10:Parameters=\"${it.xmlEscape()}\"" } ?: ""
        // A hidden launcher stays out of the Start menu's app list but still gets its execution
        // alias.
        val listEntry = if (launcher.visible) "" else " AppListEntry=\"none\""
        // Every application shares the display name, description, background colour and logos;
        // only Id, Executable, Parameters, the list entry and the extensions differ.
        return """
            |    <Application Id="$id" Executable="$exe" EntryPoint="Windows.FullTrustApplication"$parameters>
            |      <uap:VisualElements DisplayName="${info.displayName.xmlEscape()}" Description="${info.description.xmlEscape()}" BackgroundColor="${info.backgroundColor.xmlEscape()}"
            |                          Square150x150Logo="${LOGO_150_FILE.replace('/', '\\')}" Square44x44Logo="${LOGO_44_FILE.replace('/', '\\')}"$listEntry/>
            |      <Extensions>
            |${extensions.joinToString("\n")}
            |      </Extensions>
            |    </Application>""".trimMargin("|")
    }
}
