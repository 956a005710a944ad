package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.HTTPServerConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.cryptography.PGPClearSigner
import jakarta.inject.Named
import java.net.URI

/**
 * The config that the Linux package builders read, for one machine. Its [toString] is the cache key of the tasks
 * that build from it, so it shows every value here but the signer, which is read only when a package is signed for
 * an apt repository.
 */
@Named("linux")
@LinuxMachineScope
class LinuxConfigAccess(
    appConfig: AppConfig,
    override val linux: LinuxConfig,
    private val machine: Machine,
    private val keys: LinuxKeys,
) : LinuxPackageContentsBuilder.ConfigAccess {
    /**
     * These read [linux] on each access; the app-level values below are copied once, at
     * construction.
     */
    override val prefix: String get() = linux.prefix
    override val installPath: String get() = linux.installPath
    override val fsname: String = appConfig.fsname
    override val longFsname: String = appConfig.longFsname
    override val longFsnameDir: String = appConfig.longFsnameDir
    override val rdnsName: String = appConfig.rdnsName
    override val urlSchemes: List<String> = appConfig.urlSchemes
    override val vendor: String? = appConfig.vendor
    override val version: String = appConfig.version
    override val revision: Int = appConfig.revision
    override val http: HTTPServerConfig? = appConfig.http
    override val repoBaseURL: URI = appConfig.site.baseURL
    override val compressionLevel get() = linux.compressionLevel
    /**
     * A getter, so [keys] is asked for the signer only when this is read, never at construction.
     */
    override val pgpSigner: PGPClearSigner get() = keys.signer
    override val debianDistro: LinuxConfig.DebianDistroConfig get() = linux.distribution

    /**
     * The cache key: trimMargin strips each line up to its `|`, and [linux]'s own text follows the
     * heading. The signer is left out. A missing HTTP server prints as `port null`.
     */
    override fun toString(): String = """
        |Machine: $machine
        |FS name: $fsname
        |Long FS name: $longFsname
        |Long FS name dir: $longFsnameDir
        |RDNS name: $rdnsName
        |URL schemes: ${urlSchemes.joinToString(" ")}
        |Vendor: ${vendor ?: "<none>"}
        |Version: $version
        |Revision: $revision
        |HTTP server: port ${http?.port}, nginx ${http?.nginx}, apache ${http?.apache}
        |Repository base URL: $repoBaseURL
        |
        |## app.linux
        |
        |""".trimMargin() + linux
}
