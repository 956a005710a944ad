package hydraulic.conveyor.mac

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.ProgressEmitter
import dev.hydraulic.types.machines.CPUArchitecture

import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.cryptography.CMSMessageSigner
import hydraulic.cryptography.getSubjectNameComponentOrNull
import hydraulic.cryptography.sha1
import hydraulic.cryptography.TimestampServer
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.os.CurrentOperatingSystem
import hydraulic.utils.text.ComparableVersion

import java.lang.invoke.MethodHandles
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Base64

import jdk.incubator.foreign.Addressable
import jdk.incubator.foreign.CLinker
import jdk.incubator.foreign.FunctionDescriptor
import jdk.incubator.foreign.MemoryAddress
import jdk.incubator.foreign.MemorySegment
import jdk.incubator.foreign.ResourceScope

import kotlin.concurrent.withLock
import kotlin.io.path.exists
import kotlin.io.path.isReadable
import kotlin.io.path.name
import kotlin.io.path.relativeTo
import kotlin.io.path.writeText
import kotlin.reflect.jvm.javaMethod
import kotlin.text.Charsets
import org.bouncycastle.asn1.x500.X500Name

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * [MacSignerLibrary] implementation that uses zsign behind the scenes.
 */
class ZSignMacSignerImpl(
    private val signingKey: X509SigningKey,
    private val minMacOSVersion: ComparableVersion = ComparableVersion("10.14.0")
) : MacSignerLibrary {
    private val privateKey = signingKey.keyPair.private

    /**
     * Exactly one certificate is accepted; empty or multi-certificate files are rejected with a
     * user error at construction.
     */
    private val developerCertificate = signingKey.certificates.singleOrNull()
        ?: throw UserError("The Apple certificates file either doesn't contain a certificate or contains more than one. " +
                "It should contain only the developer certificate, not any Apple intermediates or roots.")

    /** SHA-1 of the developer certificate. Used for the resource seals of self signed bundles. */
    private val developerCertificateSHA1: String = developerCertificate.encoded.sha1().toHexString()

    /** Pointer to above **/
    private val developerCertificateSHA1Ptr = developerCertificate.encoded.sha1().byteArrayToScope()

    /** If true, the developer certificate will be used for everything. */
    private val selfSigned = developerCertificate.subjectX500Principal == developerCertificate.issuerX500Principal

    /**
     * Forces resource seals to be generated as if the certificate were not self signed.
     */
    @VisibleForTesting
    internal var forceNonSelfSignedResourceSeals: Boolean = false

    private val cmsSigningCallback : CMSSigningCallback

    private val signingCBAddress : MemoryAddress?

    init {
        // A self signed certificate is embedded alone; otherwise the Apple intermediate and root
        // found for it precede the developer certificate in the CMS chain.
        cmsSigningCallback = if (selfSigned) {
            CMSSigningCallback(privateKey, listOf(developerCertificate), minMacOSVersion)
        } else {
            val path = AppleCertificateUtilities.getPath(developerCertificate, null)
            CMSSigningCallback(privateKey, listOf(path.first, path.second, developerCertificate), minMacOSVersion)
        }
        // The upcall stub lives in the shared library scope, so it stays valid for as long as that
        // scope is open.
        signingCBAddress = signingUpcall(LibMacSigning.cLinker, cmsSigningCallback, LibMacSigning.scope)
        if (debugMacSigning)
            Files.createDirectories(Paths.get("/tmp/zsign_debug"))
    }

    /**
     * Writes the certificates to a temporary file, runs the block with it and deletes the file afterwards.
     */
    private inline fun withCertOnDisk(block: (Path) -> Unit) {
        // The PEM file exists only while the block runs and is deleted even if signing throws.
        val certsOnDisk: Path = Files.createTempFile(".tmp", ".cer")
        try {
            Logger.trace { "Signing context CLI, references certs on disk: $certsOnDisk" }
            certsOnDisk.writeText(signingKey.certificates.joinToLines(transform = {
                "-----BEGIN CERTIFICATE-----\n" +
                        Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(it.encoded) +
                        "\n-----END CERTIFICATE-----"
            }))
            block(certsOnDisk)
        } finally {
            Files.delete(certsOnDisk)
        }
    }

    /**
     * Update the resource seals and sign every Mach-O file in the given bundle.
     */
    override fun signBundle(
        bundle: MacBundle,
        entitlementsPListXML: String,
        attrsDir: Path,
        progress: ProgressReport.Tracker,
    ) {

        withCertOnDisk { savedCerts: Path ->
            signBundle(bundle, entitlementsPListXML, savedCerts, attrsDir, progress)
        }
    }

    /**
     * Internal version of above which is for bundles.
     * Signing bundles requires actually writing resource seals.
     */
    private fun signBundle(
        bundle: MacBundle,
        entitlementsPListXML: String,
        certsOnDisk: Path,
        attrsDir: Path,
        progress: ProgressReport.Tracker,
    ) {
        // Nested bundles are signed first.
        for (nestedBundle in bundle.scanResults.nestedBundles) {
            // Nested bundles are signed before the outer bundle's resource seals are generated, so
            // the seals cover their final signed contents.
            signBundle(nestedBundle, entitlementsPListXML, certsOnDisk, attrsDir, progress)
        }

        val machOFiles = bundle.scanResults.machOFiles
        val bundleType = bundle.type.name.lowercase()
        // One step per Mach-O file plus one for the bundle executable.
        val signingProgress = ProgressReport.create("Sign $bundleType bundle ${bundle.displayName}", 1 + machOFiles.size.toLong())
        val subProgress = ProgressEmitter(signingProgress, progress)

        for (file in machOFiles) {
            val binaryID = makeBinaryID(bundle.bundleID, file)

            // Sign a moved copy, then copy it back over the original.
            val tmpFile = file.parent.resolve(file.name + ".tmp")
            // The binary is moved aside and the signed copy is copied back, so the original path
            // holds either the old or the fully signed file.
            Files.move(file, tmpFile, StandardCopyOption.REPLACE_EXISTING)

            signFile(
                tmpFile,
                entitlementsPListXML,
                infoPList = null,
                bundleID = binaryID,
                codeResources = null,
                traceId = file.relativeTo(bundle.contentRoot).toString(),
                certsOnDisk,
            )
            Shell.at(Path.of(".")).use {
                Files.copy(tmpFile, file, StandardCopyOption.REPLACE_EXISTING)
                it.rm(tmpFile)
            }
            subProgress.increment()

            if (debugMacSigning) {
                Shell.at(Path.of(".")).use {
                    it.rm(".zsign_debug")
                }
            }
        }

        // Only a self signed certificate's SHA-1 is used in the seals; null is passed otherwise or
        // when the test override is set.
        val rootCertSHA1Hex = if (forceNonSelfSignedResourceSeals) null else (if (selfSigned) developerCertificateSHA1 else null)
        val codeResources = bundle.generateCodeResources(rootCertSHA1Hex, attrsDir)
        bundle.codeResources = codeResources

        // A bundle whose executable is missing or not Mach-O still gets its resource seals, but no
        // executable signature or saved CD hash attributes.
        if (bundle.exe.isReadable() && MacBundle.isMachOFile(bundle.exe)) {
            val exeTmp = bundle.exe.parent.resolve(bundle.exe.name + ".tmp")
            Files.move(bundle.exe, exeTmp, StandardCopyOption.REPLACE_EXISTING)
            val cdHashes = signFile(
                exeTmp,
                entitlementsPListXML,
                infoPList = bundle.infoPList,
                bundleID = bundle.bundleID,
                codeResources = codeResources,
                traceId = bundle.exe.relativeTo(bundle.contentRoot).toString(),
                certsOnDisk
            )

            Shell.at(Path.of(".")).use { it.cp(exeTmp, bundle.exe); it.rm(exeTmp) }
            // The team ID is the certificate subject's OU component, which a self-signed certificate may lack.
            val teamID = getSubjectNameComponentOrNull(X500Name.getInstance(developerCertificate.subjectX500Principal.encoded), "OU")
            // CD hashes are keyed by architecture identifier so they can be saved with the bundle
            // attributes.
            val cdHashAttrs = MacBundle.BundleAttributes(teamID, cdHashes.mapKeys { it.key.identifier })
            bundle.saveAttributes(attrsDir, cdHashAttrs)
        }
        else
            Logger.debug("Bundle EXE is not readable or not a Mach-O file (${bundle.exe})")
        subProgress.increment()
    }

    private fun hashString(type: String, input: String): ByteArray {
        return MessageDigest
            .getInstance(type)
            .digest(input.toByteArray())
    }

    /**
     * Runs the block with a signing context whose certificates are written to a temporary PEM file for
     * the duration of the block.
     */
    override fun signingContext(block: (MacSignerLibrary.SigningContext) -> Unit) {
        withCertOnDisk { certsOnDisk: Path ->
            block(object: MacSignerLibrary.SigningContext {
                override fun signFile(machO: Path, entitlementsPListXML: String, binaryID: String?, traceId: String) {
                    this@ZSignMacSignerImpl.signFile(machO, entitlementsPListXML, infoPList = null, binaryID, codeResources = null, traceId, certsOnDisk)
                }
            })
        }
    }

    /**
     * Sign one Mach-O file with the native library. Calls are serialized by a lock.
     */
    private fun signFile(
        machO: Path,
        entitlementsPListXML: String,
        infoPList: String?,
        bundleID: String?,
        codeResources: String?,
        traceId: String,
        certsOnDisk: Path,
    ): Map<CPUArchitecture, String> = LibMacSigning.lock.withLock {
        signFileLocked(machO, certsOnDisk, entitlementsPListXML, infoPList, bundleID, codeResources, traceId)
    }

    private fun signFileLocked(
        machO: Path,
        certsOnDisk: Path,
        entitlementsPListXML: String,
        infoPList: String?,
        bundleID: String?,
        codeResources: String?,
        traceId: String,
    ): Map<CPUArchitecture, String> {
        /**
         * Convert a [Path] giving the location of an existing file to a String that can be passed to
         * the native code.
         */
        fun nativePath(path: Path) : String {
            // The file must already exist; a missing file fails with IllegalArgumentException
            // before any native call.
            val absPath = path.toAbsolutePath().also { require(it.exists()) }
            // Windows C runtime doesn't understand /foo as an absolute path and needs this weird format
            val str = absPath.toString()
            // On Windows the absolute path gets the extended-length prefix so the C runtime
            // accepts it.
            return if (CurrentOperatingSystem.isRunningOnWindows())
                "\\\\?\\$str"
            else
                str
        }

        val machOPath = nativePath(machO)
        val certsPath = nativePath(certsOnDisk)

        // Absent values are passed as null pointers.
        val nullPtr = MemoryAddress.ofLong(0)

        // These strings are allocated in the shared library scope rather than a per-call scope, so
        // their memory is not released when this call returns.
        val binPath = CLinker.toCString(machOPath, LibMacSigning.scope)
        val certsOnDiskStr = CLinker.toCString(certsPath, LibMacSigning.scope)
        val iDKeyStr = CLinker.toCString("", LibMacSigning.scope)
        val entitlementsStr = CLinker.toCString(entitlementsPListXML, LibMacSigning.scope)

        // Both digests stay null pointers unless an Info.plist is given, which only happens for
        // the bundle executable.
        var digestSHA1: MemoryAddress = nullPtr
        var digestSHA256: MemoryAddress = nullPtr

        if (infoPList != null) {
            digestSHA1 = hashString("SHA-1", infoPList).byteArrayToScope()
            digestSHA256 = hashString("SHA-256", infoPList).byteArrayToScope()
        }

        val bundleIDStr: Addressable = if (bundleID != null) CLinker.toCString(bundleID, LibMacSigning.scope) else nullPtr
        val codeResourcesStr: Addressable = if (codeResources != null) CLinker.toCString(codeResources, LibMacSigning.scope) else nullPtr

        Logger.trace { "Signing ${machO.fileName} with bundle ID $bundleID" }

        // lastCDHashes is filled by the callback during the native call, one entry per
        // architecture slice, so it is cleared first to keep hashes from a previous file out of
        // the result.
        cmsSigningCallback.lastCDHashes.clear()

        Shell.at(Path.of(".")).use { shell ->
            // To sign we must twiddle permissions, sigh.
            val perms = shell.permissions(machO)
            // The file is made writable only for the native call, and its original permissions are
            // put back afterwards.
            shell.chmod(machO, "+w", "")

            val result = LibMacSigning.signMachOHandle.invokeExact(
                binPath.address(),
                certsOnDiskStr.address(),
                iDKeyStr.address(),
                entitlementsStr.address(),
                digestSHA256.address(),
                digestSHA1.address(),
                bundleIDStr.address(),
                codeResourcesStr.address(),
                developerCertificateSHA1Ptr.address(),
                signingCBAddress,
            ) as Int

            // A result of -3 is reported as a user error about header padding; any other non-zero
            // result is a generic failure.
            if (result == -3)
                throw UserError("Signing Mac binary ${machO.fileName} failed. Please ensure the binary was linked using the `-headerpad 0xFF` flag to Apple's ld.")
            else if (result != 0)
                throw Exception("Signing ${machO.fileName} failed, please consult logs  for more info ($result).")

            Logger.trace { "Signed $traceId" }
            // This restore only runs on success; if signing throws, the file keeps its write
            // permission.
            shell.chmod(machO, perms, setOf())
        }

        // A copy is returned because the callback's map is cleared and reused by the next signing
        // call.
        return cmsSigningCallback.lastCDHashes.toMap()
    }


    /**
     * The copy lives in the shared library scope, so it is not freed per call.
     */
    private fun ByteArray.byteArrayToScope(): MemoryAddress{
        return with(MemorySegment.allocateNative(size.toLong(), LibMacSigning.scope)){
                asByteBuffer().put(this@byteArrayToScope)
                return address()
            }

    }

    private fun signingUpcall(cLinker: CLinker, impl: CMSSigningCallback, scope: ResourceScope): MemoryAddress {
        return cLinker.upcallStub(
            impl.handle, //MethodHandle, the underlying method handle
            FunctionDescriptor.of(CLinker.C_INT, *arrayOf( // describes the signifcation of the "foreign" function
                CLinker.C_POINTER, CLinker.C_INT, CLinker.C_POINTER, CLinker.C_INT, CLinker.C_POINTER, CLinker.C_POINTER, CLinker.C_INT
            )),
            scope // resource scope
        )
    }

    /**
     * This provides the "signer context callback method for zsign, which unpacks the memory returned by the native call and returns the CMS signature.
     */
    private class CMSSigningCallback(private val privateKey: PrivateKey, private val certs: List<X509Certificate>, minMacOSVersion: ComparableVersion){
        private val minMacOSForCMSAlgoProtection = ComparableVersion("11")
        private val timestamper = TimestampServer(URI.create(appleTSURL), null)
        val lastCDHashes = HashMap<CPUArchitecture, String>()

        /**
         * Specify whether CMS algorithm protection signed attribute is use to protect the other signed attributes.
         * The algorithm protection attribute prevents an algorithm substitution where the signer signs with a strong algorithm but the verifier mistakenly verifies with a weak algorithm.
        */
        private val useCMSAlgorithmProtection =  minMacOSVersion >= minMacOSForCMSAlgoProtection

        init{
            Logger.debug { "Using CMS algorithm protection: $useCMSAlgorithmProtection" }
        }

        /**
         * Callback invoked by the native signing library for each Mach-O slice. Signs the code directory
         * slot, writes the CMS signature to [out] and returns its size, or 0 on failure.
         */
        private fun generateCMS(
            codeDirectorySlot: MemoryAddress, //void* const code_directory_slot_bytes,
            codeDirectorySlotSize: Int, //const int code_directory_slot_size,
            cdHashesPList: MemoryAddress, //void* const cd_hashes_plist_bytes,
            cdHashesPListSize: Int, //const int cd_hashes_plist_size,
            archStr: MemoryAddress, //char* const arch_str,
            out: MemoryAddress, //void* const signed_cms_bytes,
            outSize: Int //const int signed_cms_size
        ): Int {
            try {

                require(codeDirectorySlotSize > 0)
                require(cdHashesPListSize > 0)
                require(outSize > 0)

                val codeDirectorySlot_seg = codeDirectorySlot.asSegment(codeDirectorySlotSize.toLong(), ResourceScope.globalScope())
                val cdHashesPList_seg = cdHashesPList.asSegment(cdHashesPListSize.toLong(), ResourceScope.globalScope())
                val out_seg = out.asSegment(outSize.toLong(), ResourceScope.globalScope())

                val cmsSig = CMSMessageSigner(privateKey, certs, timestamper).apply {
                    // Apple hash agility attribute, carrying the CD hashes plist.
                    addSignedAttribute("1.2.840.113635.100.9.1", cdHashesPList_seg.toByteArray())
                    setAlgorithmProtection(useCMSAlgorithmProtection)
                }

                val cdHashes = cdHashesPList_seg.toByteArray().toString(Charsets.UTF_8)

                // Horrible stringly typed shenanigans.
                val cdHash256 = Base64.getDecoder().decode(cdHashes.splitToLineList()[10].trim()).toHexString()

                // The architecture name reported by the native library must map to a known
                // CPUArchitecture; an unknown name throws here, which the catch below turns into a
                // return of 0.
                val archStrJava = CLinker.toJavaString(archStr)

                Logger.trace { "generateCMS: architecture $archStrJava cdHash $cdHash256" }
                lastCDHashes[CPUArchitecture.from(archStrJava)!!] = cdHash256

                // Convert struct pointer to real ByteArray
                val cdSlotBytes = codeDirectorySlot_seg.toByteArray()
                val cms = cmsSig.sign(cdSlotBytes, true)
                // The native side reserves outSize bytes for the signature; writing more would
                // overrun its buffer, so an oversized CMS fails the callback instead.
                check(cms.size <= outSize) { "Not enough signature space: ${cms.size} > $outSize" }
                out_seg.copyFrom( MemorySegment.ofArray(cms))

                Logger.trace { "generateCMS: result is ${cms.toHexString()}" }
                return cms.size
            }
            catch ( ex: Throwable) {
                Logger.error(ex, "Failed to generate timestamped CMS signature")
            }
            return 0
        }

        /**
         * The method handle is bound to this instance so the native upcall reaches this callback's
         * key, certificates and hash map.
         */
        val handle = MethodHandles.lookup().unreflect(::generateCMS.javaMethod).bindTo(this)
    }

}
