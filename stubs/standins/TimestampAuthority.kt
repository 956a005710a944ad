// Stand-in for the time-stamping authorities the program reaches (app.windows.timestamping-server, Apple's time stamp server): an HTTP server on this machine.
package standins

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.tsp.TSPAlgorithms
import org.bouncycastle.tsp.TimeStampRequest
import org.bouncycastle.tsp.TimeStampResponseGenerator
import org.bouncycastle.tsp.TimeStampTokenGenerator
import org.bouncycastle.util.encoders.Base64
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.atomic.AtomicLong

/**
 * A time-stamping authority on localhost with a certificate it makes itself. It answers RFC 3161 requests
 * (`application/timestamp-query`, as macOS signing sends) and Authenticode ones (base64 PKCS #7, as jsign sends by
 * default for Windows signatures), stamping the current time. Tests start it in-process; `main` runs it alone.
 */
class TimestampAuthority(port: Int = 0) : AutoCloseable {
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /** The authority's certificate, which a verifier must trust to accept its time stamps. */
    val certificate: X509Certificate = run {
        val name = X500Name("CN=Local Time-Stamping Authority")
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 86_400_000), Date(now + 10 * 365 * 86_400_000L), name, keyPair.public)
            .addExtension(Extension.extendedKeyUsage, true, ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
            .build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
        JcaX509CertificateConverter().getCertificate(holder)
    }

    private val serial = AtomicLong(1)
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    val url: URI get() = URI("http://localhost:${server.address.port}/")

    private fun signerInfo() = JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keyPair.private, certificate)

    /**
     * A malformed request throws, so no reply is sent, where a real authority answers with an
     * error status.
     */
    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readAllBytes()
        val (type, reply) = if (exchange.requestHeaders.getFirst("Content-Type") == "application/timestamp-query")
            "application/timestamp-reply" to rfc3161(body)
        else
            "application/octet-stream" to authenticode(body)
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, reply.size.toLong())
        exchange.responseBody.write(reply)
    }

    private fun rfc3161(body: ByteArray): ByteArray {
        val request = TimeStampRequest(body)
        val digestCalculator = JcaDigestCalculatorProviderBuilder().build().get(signerInfo().digestAlgorithm)
        // Any policy the request names is granted; a real authority rejects one it does not
        // support.
        val tokens = TimeStampTokenGenerator(signerInfo(), digestCalculator, request.reqPolicy ?: POLICY)
        if (request.certReq) tokens.addCertificates(JcaCertStore(listOf(certificate)))
        return TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED).generate(request, BigInteger.valueOf(serial.getAndIncrement()), Date()).encoded
    }

    /** The request holds the signature to stamp as data; the answer signs that data, with the signing time. */
    private fun authenticode(body: ByteArray): ByteArray {
        val request = ASN1Sequence.getInstance(Base64.decode(body))
        val signature = ASN1OctetString.getInstance(ContentInfo.getInstance(request.getObjectAt(1)).content).octets
        val generator = CMSSignedDataGenerator().apply {
            addSignerInfoGenerator(signerInfo())
            addCertificates(JcaCertStore(listOf(certificate)))
        }
        return Base64.encode(generator.generate(CMSProcessableByteArray(signature), true).encoded)
    }

    override fun close() = server.stop(0)

    companion object {
        private val POLICY = ASN1ObjectIdentifier("2.999.1")
    }
}

/** Runs the authority on the port given (default 8318) until the process ends. */
fun main(args: Array<String>) {
    val authority = TimestampAuthority(args.firstOrNull()?.toInt() ?: 8318)
    println("Time-stamping authority at ${authority.url}")
}
