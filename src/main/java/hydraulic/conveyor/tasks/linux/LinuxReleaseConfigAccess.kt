package hydraulic.conveyor.tasks.linux

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder

/** What the published Linux packages are called, for the site and the apt repository. */
@BaseScope
class LinuxReleaseConfigAccess(appConfig: AppConfig) {
    /**
     * Copied at construction. The version and revision are read only through the lazy
     * versionString, so any error from them surfaces when a file name is first built.
     */
    private val fsname = appConfig.fsname

    /** Checked only when a package name is asked for, so that builds without Linux packages don't need it right. */
    private val versionString by lazy { LinuxPackageContentsBuilder.ConfigAccess.versionString(appConfig.version, appConfig.revision) }

    /**
     * The .deb file name in Debian's `name_version_architecture.deb` form, e.g. `my-app_1.2-3_amd64.deb`; a non-empty
     * [libc] is added after the architecture, as in `my-app_1.2-3_amd64-muslc.deb`.
     */
    fun debFileNameFor(cpu: String, libc: String): String =
        "${fsname}_${versionString}_$cpu${if (libc.isEmpty()) "" else "-$libc"}.deb"
}
