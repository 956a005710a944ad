// Stand-in for the maker's cryptography library (hydraulic.cryptography): only the members this program calls.
package hydraulic.cryptography

import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.cms.Attribute
import org.bouncycastle.asn1.cms.AttributeTable
import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator
import org.bouncycastle.cms.SignerInformation
import org.bouncycastle.cms.SignerInformationStore
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Hashtable

/**
 * Makes CMS (PKCS#7) SignedData with SHA-256: a signature by [privateKey] for the last of [certificates] (the
 * others, its issuers, are embedded too), time-stamped by [timestamper] when one is given.
 */
class CMSMessageSigner(
    private val privateKey: PrivateKey,
    private val certificates: List<X509Certificate>,
    private val timestamper: TimestampServer?,
) {
    private val extraAttributes = ArrayList<Attribute>()
    private var algorithmProtection = true

    /** Adds a signed attribute [oid] whose value is [value] as an OCTET STRING. */
    fun addSignedAttribute(oid: String, value: ByteArray) {
        extraAttributes += Attribute(ASN1ObjectIdentifier(oid), DERSet(DEROctetString(value)))
    }

    /** Whether the signed attributes include the CMS algorithm protection attribute (RFC 6211). On by default. */
    fun setAlgorithmProtection(enabled: Boolean) {
        algorithmProtection = enabled
    }

    /** The DER encoded SignedData over [content], which is left out of it when [detached]. */
    fun sign(content: ByteArray, detached: Boolean): ByteArray {
        val standard = DefaultSignedAttributeTableGenerator(AttributeTable(DERSet(extraAttributes.toTypedArray())))
        val signerInfo = JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build())
            .setSignedAttributeGenerator { parameters ->
                val table = standard.getAttributes(parameters)
                if (algorithmProtection) table else table.remove(CMSAttributes.cmsAlgorithmProtect)
            }
            .build(JcaContentSignerBuilder(CodeSigningCertificates.signatureAlgorithm(privateKey)).build(privateKey), certificates.last())
        val generator = CMSSignedDataGenerator().apply {
            addSignerInfoGenerator(signerInfo)
            addCertificates(JcaCertStore(certificates))
        }
        var signed = generator.generate(CMSProcessableByteArray(content), !detached)
        if (timestamper != null) {
            val signers = signed.signerInfos.signers.map { signer ->
                val token = timestamper.timestamp(HashShortcuts.sha256(signer.signature))
                val unsigned = (signer.unsignedAttributes ?: AttributeTable(Hashtable<ASN1ObjectIdentifier, Any>()))
                    .add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, token.toCMSSignedData().toASN1Structure())
                SignerInformation.replaceUnsignedAttributes(signer, unsigned)
            }
            signed = CMSSignedData.replaceSigners(signed, SignerInformationStore(signers))
        }
        return signed.getEncoded(ASN1Encoding.DER)
    }
}
