/*
 * Builds a Windows installer EXE from a bundled stub executable. The stub is copied to the
 * destination, and its icon and two PNG logo resources are replaced through one open file channel.
 * If requested, the PE subsystem is switched to console. After that channel is closed, patchBinary
 * finds a reserved block and writes the app settings there as null-terminated strings plus one
 * flag byte. If that block overflows, the error is reported to the user as a UserError.
 */
package hydraulic.conveyor.win

import dev.hydraulic.types.machines.CPUArchitectures.AARCH64
import dev.hydraulic.types.machines.CPUArchitectures.AMD64
import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.app.patchBinary
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.kotlin.utils.readToByteBuffer
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.verifyIsExistingFile
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.putNullTerminatedString
import java.net.URI
import java.nio.BufferOverflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.WRITE
import kotlin.experimental.or
import kotlin.io.path.extension
import org.tinylog.kotlin.Logger

/**
 * Every logo and the icon must already exist, and the icon extension must be exactly "ico", so
 * "ICO" fails the require check.
 */
fun generateMSIXStub(
    dest: Path,
    logos: List<Path>,
    downloadURIBase: URI,
    appInstallerAmdPath: String,
    appInstallerArmPath: String,
    msixPackageIdentity: MSIXPackageIdentity,
    iconFile: Path,
    amdAppExe: String,
    armAppExe: String,
    certFile: String,
    exeInstaller: String,
    displayName: String,
    updates: WindowsConfig.Updates?,
    useEscapeHatch: Boolean,
    theme: String = "",
    console: Boolean = false
) {
    for (logo in logos)
        logo.verifyIsExistingFile()

    iconFile.verifyIsExistingFile()
    require(iconFile.extension == "ico")

    // The stub always comes from the amd64 resource folder, whatever installer paths are given.
    copyResourceTo(Conveyor::class.java, "/launchers/windows/amd64/MSIXInstallStub.exe", dest)
    FileChannel.open(dest, READ, WRITE).use { file ->
        insertLogosIntoFile(file, logos, iconFile)

        if (console) {
            // Turn the Windows app into a console app by changing the "subsystem" field of the PE binary.
            Logger.debug {
                """
                    Changing header to a Console app helps to run the installer in a headless scenario - e.g. to run it from another console application.
                    Be aware, that this launches a console window that will be active until the installation
                    process has finished. To disable the console just recreate the app without the '--console' option
                    to revert the change.
                    The console window will remain open during the update - but not for the initial install.
                    """.trimIndent()
            }
            // Value 3 is the PE console subsystem. Offset 92 from the PE signature is 4 signature
            // bytes, plus the 20-byte COFF header, plus 68 bytes into the optional header. flip
            // makes the two bytes readable for the positional write.
            val subsystem = ByteBuffer.allocate(2).order(LITTLE_ENDIAN).putShort(3).flip() // Set PE value from Windows GUI to CONSOLE
            file.write(subsystem, peHeaderOffset(file) + 92)
        }
    }

    // An empty installer path gives an empty package name, so that architecture's slot in the
    // block still holds a string. For example, with no ARM path, fullArmPkgName is written as "".
    val fullAmdPkgName = if(appInstallerAmdPath.isNotEmpty()) msixPackageIdentity.packageFullName(AMD64) else ""
    val fullArmPkgName = if(appInstallerArmPath.isNotEmpty()) msixPackageIdentity.packageFullName(AARCH64) else ""

    Logger.debug {
        listOf(
            "Substituting tokens into MSIX stub:",
            "Download URI Base: $downloadURIBase",
            "AppInstaller Intel Path: $appInstallerAmdPath",
            "AppInstaller ARM Path: $appInstallerArmPath",
            "Launch URL: ${msixPackageIdentity.startURL}",
            "Package full name (Intel): $fullAmdPkgName",
            "Package full name (ARM): $fullArmPkgName",
            "App executable (Intel): $amdAppExe",
            "App executable (ARM): $armAppExe",
            "Certificate file name: $certFile",
            "Exe installer file name: $exeInstaller",
            "Display name: $displayName",
            "Aggressive mode: ${updates?.aggressive ?: false}",
            "Use escape hatch: $useEscapeHatch",
            "Theme: ${theme.ifEmpty{ "<none selected>"}}"
        ).joinToLines()
    }

    // Fields are written back to back in this order, so adding or reordering a field shifts every
    // field after it.
    try {
        // Write the settings into the stub's reserved data block, which is 16384 bytes long.
        patchBinary(dest, "BURNED_IN_DATA F9C74507-94B5-4686-836C-B1958AC34633", 16384) { it.run {
            fun flagValue(enabled: Boolean, value: Byte): Byte = if (enabled) value else 0

            putNullTerminatedString(downloadURIBase.toASCIIString())
            putNullTerminatedString(msixPackageIdentity.startURL)
            putNullTerminatedString(certFile)
            putNullTerminatedString(exeInstaller)
            putNullTerminatedString(displayName);
            putNullTerminatedString(appInstallerAmdPath);
            putNullTerminatedString(fullAmdPkgName);
            putNullTerminatedString(amdAppExe);
            putNullTerminatedString(appInstallerArmPath);
            putNullTerminatedString(fullArmPkgName);
            putNullTerminatedString(armAppExe);
            // Each flag becomes its bit or zero, and the bits are ORed together. For example,
            // aggressive plus console gives 0x01 or 0x04 = 0x05. A null updates counts as not
            // aggressive.
            val aggressive = flagValue(updates?.aggressive ?: false, 0x01)
            val escapeHatch = flagValue(useEscapeHatch, 0x02)
            val isConsole = flagValue(console, 0x04)
            val flags = aggressive or escapeHatch or isConsole
            put(flags)
            putNullTerminatedString(theme);
        } }
    } catch (e: Throwable) {
        // A UserError is rethrown unchanged. A BufferOverflowException means the strings and flag
        // did not fit in 16384 bytes, so it becomes a UserError with advice. Any other error is
        // rethrown as it is.
        if (e is UserError) {
            throw e
        } else if (e is BufferOverflowException) {
            throw UserError("Unable to encode your application data into the installer EXE. Check that your download site URL and app name aren't too long.", e)
        } else {
            throw e
        }
    }
}

/**
 * The resource table is loaded from the channel, edited in memory, and saved back to the same
 * channel. The icon becomes a one-item list, and the two logos go in as PNG resources 0 and 1 in
 * list order, so the first path fills index 0.
 */
private fun insertLogosIntoFile(file: FileChannel, logos: List<Path>, icon: Path) {
    require(logos.size == 2) { "Must have exactly two logo resolutions at the moment." }
    val rsrc = PEResourceEditor.loadFrom(file)
    rsrc.setIcons(listOf(icon.readToByteBuffer()))
    logos.forEachIndexed { index, logoPath ->
        rsrc.replaceResource("PNG", index, logoPath.readToByteBuffer())
    }
    rsrc.saveTo(file)
}
