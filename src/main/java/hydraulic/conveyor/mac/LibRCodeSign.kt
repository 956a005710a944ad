/*
 * Signs and staples macOS bundles by calling a native library through the incubating
 * foreign-function API. The init block loads the library, registers loggingCallback as an upcall
 * so native log lines reach tinylog and LogCollector, and binds downcall handles for signing,
 * stapling and freeing returned strings. sign and staple copy their arguments into a confined
 * scope and call native code. A non-null returned string is an error message, which
 * toOwnedJavaString reads and frees. On failure the buffered native log is dumped into the thrown
 * exception.
 */
package hydraulic.conveyor.mac

import java.io.IOException
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.nio.file.Path
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.concurrent.locks.ReentrantLock
import jdk.incubator.foreign.CLinker
import jdk.incubator.foreign.CLinker.C_INT
import jdk.incubator.foreign.CLinker.C_POINTER
import jdk.incubator.foreign.CLinker.toCString
import jdk.incubator.foreign.CLinker.toJavaString
import jdk.incubator.foreign.FunctionDescriptor
import jdk.incubator.foreign.MemoryAddress
import jdk.incubator.foreign.MemorySegment
import jdk.incubator.foreign.ResourceScope
import jdk.incubator.foreign.SegmentAllocator
import jdk.incubator.foreign.SymbolLookup
import kotlin.concurrent.withLock
import kotlin.jvm.JvmStatic
import kotlin.reflect.jvm.javaMethod
import org.tinylog.Logger

object LibRCodeSign {
    /**
     * C strings are passed as plain pointers, so the string layout is just the pointer layout.
     */
    private val C_STRING = C_POINTER

    private val scope: ResourceScope
    private val cLinker: CLinker
    private val symbolLookup: SymbolLookup

    private val signHandle: MethodHandle
    private val stapleHandle: MethodHandle
    private val freeStringHandle: MethodHandle

    init {
        // This must run before SymbolLookup.loaderLookup is used, since that lookup only sees
        // libraries loaded through this class loader.
        System.loadLibrary("rcodesign_lib")

        scope = try {
            // The shared scope owns the logging upcall stub, and nothing here closes it, so the
            // stub stays callable for the object's lifetime. A missing incubator module surfaces
            // as NoClassDefFoundError and is rethrown with setup hints.
            ResourceScope.newSharedScope()
        } catch (e: NoClassDefFoundError) {
            throw IllegalStateException("Cannot load Panama. Make sure you're using the HDK and you have these VM arguments set: --add-modules jdk.incubator.foreign --enable-native-access=ALL-UNNAMED -Djava.library.path=<checkout>/product/modules/hydraulic.conveyor/src/main/unbundled")
        }

        cLinker = CLinker.getInstance()
        symbolLookup = SymbolLookup.loaderLookup()

        // Setup log callback.
        val cb = MethodHandles.lookup().unreflect(::loggingCallback.javaMethod)
        // The native side passes the level and the message as two C strings, matching
        // loggingCallback's two MemoryAddress parameters.
        val callbackStub: MemoryAddress =
                cLinker.upcallStub(cb, FunctionDescriptor.ofVoid(C_STRING, C_STRING), scope)
        val fnInitLog: MemoryAddress =
                symbolLookup.lookup("conveyor_init_log").orElseThrow()
        val logDescriptor: FunctionDescriptor = FunctionDescriptor.ofVoid(
                C_STRING
        )
        val logHandle = cLinker.downcallHandle(
                fnInitLog,
                MethodType.methodType(Void.TYPE, MemoryAddress::class.java),
                logDescriptor
        )
        // The stub is registered once, and every later native log line goes through
        // loggingCallback.
        logHandle.invokeExact(callbackStub)

        // Setup conveyor_sign()
        val fnSign = symbolLookup.lookup("conveyor_sign").orElseThrow()
        val descriptor = FunctionDescriptor.of(
                C_STRING, // char* conveyor_sign(
                C_STRING, //         const char *path,
                C_STRING, //         const char *entitlements_xml,
                C_STRING, //         const char *cert,
                C_INT,    //         int cert_len,
                C_STRING, //         const char *key,
                C_INT     //         int key_len
        )
        // The Java signature must line up position by position with the descriptor: pointers map
        // to MemoryAddress and C ints to Int.
        val signSig = MethodType.methodType(
                MemoryAddress::class.java,
                MemoryAddress::class.java, MemoryAddress::class.java, MemoryAddress::class.java, Int::class.java,
                MemoryAddress::class.java, Int::class.java
        )
        signHandle = cLinker.downcallHandle(fnSign, signSig, descriptor)

        // Setup conveyor_staple()
        val fnStaple = symbolLookup.lookup("conveyor_staple").orElseThrow()
        val stapleDescriptor = FunctionDescriptor.of(
                C_STRING, C_STRING
        )
        val stapleSig = MethodType.methodType(
                MemoryAddress::class.java, MemoryAddress::class.java)
        stapleHandle = cLinker.downcallHandle(fnStaple, stapleSig, stapleDescriptor)

        // Setup free_string()
        val fnFreeString = symbolLookup.lookup("free_string").orElseThrow()
        val freeStringDescriptor = FunctionDescriptor.ofVoid(
                C_STRING
        )
        val freeStringSig = MethodType.methodType(Void.TYPE, MemoryAddress::class.java)
        // toOwnedJavaString uses this handle to release the strings that the native calls return.
        freeStringHandle = cLinker.downcallHandle(fnFreeString, freeStringSig, freeStringDescriptor)
    }

    @Suppress("unused")  // used via Panama
    @JvmStatic
    private fun loggingCallback(levelRaw: MemoryAddress, msgRaw: MemoryAddress) {
        // Every Throwable is caught and logged, so none propagates back into native code through
        // the upcall.
        try {
            val level = toJavaString(levelRaw)
            val msg = toJavaString(msgRaw)
            // Native levels are mapped one step lower, so DEBUG becomes trace, INFO debug and WARN
            // info. Unknown levels are logged as warnings with the level prefixed.
            when (level) {
                 "TRACE" -> {
                    // Trace output is only logged when mac signing debugging is enabled.
                    if (debugMacSigning) {
                        Logger.trace { msg }
                    }
                }
                "DEBUG" -> Logger.trace { msg }
                "INFO" -> Logger.debug { msg }
                "WARN" -> Logger.info { msg }
                "ERROR" -> Logger.error { msg }
                else -> Logger.warn { "$level: $msg" }
            }
            // Everything is kept in the log collector so it can be attached to signing errors.
            LogCollector.append("[${Instant.now()}] $level: $msg")
        } catch (t: Throwable) {
            Logger.warn(t) { "Exception in logging callback" }
        }
    }

    /**
     * NULL means the native call succeeded. Otherwise the string is copied to the heap and then
     * freed in finally, so native memory is released even if decoding throws, and the address must
     * not be used afterwards.
     */
    private val MemoryAddress.toOwnedJavaString: String? get() =
        if (this == MemoryAddress.NULL)
            null
        else
            try {
                toJavaString(this)
            } finally {
                freeStringHandle.invokeExact(this)
            }

    /**
     * Copies the bytes into native memory owned by scope. No terminator is added, so callers pass
     * the length separately.
     */
    private fun toBytePointer(key: ByteArray, scope: ResourceScope): MemoryAddress {
        // Unfortunately must copy the array manually
        val keySegment = SegmentAllocator.ofScope(scope).allocate(key.size.toLong())
        keySegment.copyFrom(MemorySegment.ofArray(key))
        return keySegment.address()
    }

    fun sign(path: Path, entitlementsXML: String, certificate: X509Certificate, privateKey: PrivateKey) {
        val certBytes = certificate.encoded
        val keyBytes = privateKey.encoded
        // All native copies live in this confined scope and are freed when use returns, after the
        // native call has finished. The scope is bound to the calling thread.
        ResourceScope.newConfinedScope().use { scope ->
            val pathPtr: MemoryAddress = toCString(path.toString(), scope).address()
            val entitlementsPtr = toCString(entitlementsXML, scope).address()
            val certPtr: MemoryAddress = toBytePointer(certBytes, scope)
            val certLen: Int = certBytes.size
            val keyPtr: MemoryAddress = toBytePointer(keyBytes, scope)
            val keyLen: Int = keyBytes.size
            // The cast fixes the call-site return type to MemoryAddress, which invokeExact needs
            // to match signSig exactly.
            val errPtr = signHandle.invokeExact(pathPtr, entitlementsPtr, certPtr, certLen, keyPtr, keyLen) as MemoryAddress
            // A non-null result is the error text, and the log buffered since the last dump goes
            // into the exception.
            errPtr.toOwnedJavaString?.let { msg ->
                throw makeException(msg, LogCollector.dump())
            }
        }
    }

    fun staple(path: Path) {
        ResourceScope.newConfinedScope().use { scope ->
            val pathPtr: MemoryAddress = toCString(path.toString(), scope).address()
            val errPtr = stapleHandle.invokeExact(pathPtr) as MemoryAddress
            errPtr.toOwnedJavaString?.let { msg ->
                throw makeException(msg, LogCollector.dump())
            }
        }
    }

    /**
     * A message containing "HTTP error:" becomes a plain IOException without the log. Any other
     * message becomes an RCodeSignException that carries it.
     */
    private fun makeException(msg: String, log: String) =
        // HTTP errors are reported as IOException, everything else as RCodeSignException carrying the collected log.
        if ("HTTP error:" in msg) IOException(msg)
        else RCodeSignException(msg, log)

    /**
     * A lock guards the buffer because append is reached through the native upcall while dump runs
     * on the signing caller's thread, and these need not be the same thread.
     */
    private object LogCollector {
        private val log = StringBuilder()
        private val lock = ReentrantLock()

        fun append(msg: String) {
            lock.withLock {
                log.append(msg).append('\n')
            }
        }

        // Gets current log and resets for next invocation
        fun dump(): String {
            lock.withLock {
                val result = log.toString()
                // Only dump clears the buffer, and dump runs only on failure, so lines from
                // earlier successful calls remain until the next error.
                log.setLength(0)
                return result
            }
        }
    }
}
