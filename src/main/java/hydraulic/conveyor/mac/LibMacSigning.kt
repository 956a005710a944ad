package hydraulic.conveyor.mac

import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodType
import java.util.concurrent.locks.ReentrantLock
import jdk.incubator.foreign.CLinker
import jdk.incubator.foreign.CLinker.C_INT
import jdk.incubator.foreign.CLinker.C_POINTER
import jdk.incubator.foreign.FunctionDescriptor
import jdk.incubator.foreign.MemoryAddress
import jdk.incubator.foreign.ResourceScope
import jdk.incubator.foreign.SymbolLookup

/**
 * The zsign library that [ZSignMacSignerImpl] calls through `jdk.incubator.foreign`: `libzsign` on
 * `java.library.path`, its `sign_macho` function, and the scope and lock its calls share.
 */
object LibMacSigning {
    /** Native memory handed to the library and the CMS upcall stub live as long as this object. */
    val scope: ResourceScope
    /**
     * Used only while building the downcall handle in init.
     */
    val cLinker: CLinker

    /** The library isn't thread safe: one file is signed at a time. */
    val lock = ReentrantLock()

    /**
     * `int sign_macho(path, certs_pem_path, id_key, entitlements_xml, info_plist_sha256, info_plist_sha1, bundle_id,
     * code_resources, developer_certificate_sha1, cms_callback)`: 0 on success, -3 when the binary has no room for
     * the signature's load command.
     */
    val signMachOHandle: MethodHandle

    /**
     * The library must be loaded before the lookup, as loaderLookup only sees libraries loaded by
     * this class loader.
     */
    init {
        System.loadLibrary("zsign")
        scope = try {
            // A shared scope can be used from any thread; a confined one only from the thread that
            // made it.
            ResourceScope.newSharedScope()
        } catch (e: NoClassDefFoundError) {
            throw IllegalStateException("Cannot load Panama. Make sure these VM arguments are set: --add-modules jdk.incubator.foreign --enable-native-access=ALL-UNNAMED")
        }
        cLinker = CLinker.getInstance()
        // Throws NoSuchElementException when the library lacks the symbol.
        val fnSign = SymbolLookup.loaderLookup().lookup("sign_macho").orElseThrow()
        val descriptor = FunctionDescriptor.of(C_INT, *Array(10) { C_POINTER })
        val signature = MethodType.methodType(Int::class.java, List(10) { MemoryAddress::class.java })
        // The MethodType must match the descriptor: ten MemoryAddress arguments, an int result.
        signMachOHandle = cLinker.downcallHandle(fnSign, signature, descriptor)
    }
}
