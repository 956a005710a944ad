package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.BaseScope
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.SupplierTask
import hydraulic.shell.Shell

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

import java.lang.reflect.Type
import java.security.cert.CertPathBuilder

internal val pathBuilder = CertPathBuilder.getInstance("PKIX")

@BaseScope
class WindowsCertificatePathVerifierTask(
    private val rootCertsTask: WindowsRootCertificatesTask,
) : SupplierTask<WindowsCertificatePathVerifier>() {
    
    override fun supply(shell: Shell): WindowsCertificatePathVerifier {
        return WindowsCertificatePathVerifier(shell.ls(rootCertsTask.result))
    }
}

@Generated("io.avaje.inject.generator")
object `WindowsCertificatePathVerifierTask$DI` {
    @JvmStatic
    fun build(builder: Builder) {
        if (builder.isAddBeanFor(*arrayOf<Type>(WindowsCertificatePathVerifierTask::class.java, SupplierTask::class.java,
                BuildTaskWithResult::class.java, BuildTask::class.java, Summarizable::class.java))) {
            builder.register(WindowsCertificatePathVerifierTask(builder.get(WindowsRootCertificatesTask::class.java,
                "!rootCertsTask")))
        }
    }
}
