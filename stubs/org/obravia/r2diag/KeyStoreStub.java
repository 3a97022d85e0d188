/*
 * Stand-in for the device's keystore (the TEE behind "AndroidKeyStore"); not part of the app. A
 * security provider that keeps real P-256 key pairs for the life of the process, hands out opaque
 * private keys, reports each key's policy through KeyInfo, attests keys with a certificate chain
 * up to a self-signed root, and signs with a key that requires user authentication only in an
 * operation that FingerprintSensorStub has authorized.
 */
package org.obravia.r2diag;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.KeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registered as AndroidKeyStore, it maps the keystore, EC pair generator, EC key factory and
 * SHA256withECDSA to its nested classes, which share static maps. Keys therefore last only while
 * the class is loaded, whereas a device keystore keeps them in storage.
 */
public final class KeyStoreStub extends Provider {
    private static final String ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";
    private static final Map<String, KeyEntry> ENTRIES = new ConcurrentHashMap<>();
    private static final Set<Long> AUTHORIZED_OPERATIONS = ConcurrentHashMap.newKeySet();
    private static final AtomicLong NEXT_OPERATION = new AtomicLong();
    private static final AtomicLong NEXT_SERIAL = new AtomicLong();
    private static KeyPair attestationRoot;

    public KeyStoreStub() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
        put("KeyFactory.EC", Factory.class.getName());
        put("Signature.SHA256withECDSA", Signer.class.getName());
    }

    /** What the sensor does on a match: authorizes the one operation that the prompt carries. */
    static void authorize(Signature operation) {
        AUTHORIZED_OPERATIONS.add((Long) operation.getParameter("operation"));
    }

    static KeyPair newP256KeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /** A certificate for key, signed by signer; with a challenge it carries the attestation extension. */
    static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey signer,
            byte[] challenge) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(NEXT_SERIAL.incrementAndGet()), new Date(0),
                new Date(4102444800000L), new X500Name(subject), key);
        // The authorization lists are left empty, whereas a device's attestation lists the key's
        // properties there.
        if (challenge != null) {
            // A key description: versions, TEE security levels, the challenge, no unique id and
            // empty authorization lists.
            builder.addExtension(new ASN1ObjectIdentifier(ATTESTATION_OID), false, new DERSequence(
                    new ASN1Encodable[] {new ASN1Integer(300), new ASN1Enumerated(1), new ASN1Integer(300),
                            new ASN1Enumerated(1), new DEROctetString(challenge),
                            new DEROctetString(new byte[0]), new DERSequence(), new DERSequence()}));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }

    private static final class KeyEntry {
        final KeyPair pair;
        final KeyGenParameterSpec spec;
        final Certificate[] chain;

        KeyEntry(KeyPair pair, KeyGenParameterSpec spec, Certificate[] chain) {
            this.pair = pair;
            this.spec = spec;
            this.chain = chain;
        }
    }

    /** A keystore private key: its material never leaves the keystore. */
    private static final class OpaqueKey implements PrivateKey {
        final KeyEntry entry;

        OpaqueKey(KeyEntry entry) {
            this.entry = entry;
        }

        @Override public String getAlgorithm() { return KeyProperties.KEY_ALGORITHM_EC; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * Ignores both arguments, unlike AndroidKeyStore, which rejects a non-null stream.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.chain.clone();
        }

        @Override
        public java.security.KeyStore.Entry engineGetEntry(String alias,
                java.security.KeyStore.ProtectionParameter protection) {
            KeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null
                    : new java.security.KeyStore.PrivateKeyEntry(new OpaqueKey(entry), entry.chain.clone());
        }

        /**
         * Throws, unlike AndroidKeyStore, which returns the alias's private key. Here keys come
         * out only through getEntry.
         */
        @Override public Key engineGetKey(String alias, char[] password) { throw new UnsupportedOperationException(); }
        /**
         * Throws, unlike AndroidKeyStore, which returns the key's leaf certificate.
         */
        @Override public Certificate engineGetCertificate(String alias) { throw new UnsupportedOperationException(); }
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        /**
         * Listing aliases and counting entries throw here, while AndroidKeyStore answers both.
         */
        @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
        @Override public int engineSize() { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPair pair = newP256KeyPair();
                Certificate[] chain;
                if (spec.getAttestationChallenge() == null) {
                    chain = new Certificate[] {certificate("CN=" + spec.getKeystoreAlias(), pair.getPublic(),
                            "CN=" + spec.getKeystoreAlias(), pair.getPrivate(), null)};
                } else {
                    synchronized (KeyStoreStub.class) {
                        if (attestationRoot == null) attestationRoot = newP256KeyPair();
                    }
                    String root = "CN=Device attestation root";
                    chain = new Certificate[] {
                            certificate("CN=Android Keystore Key", pair.getPublic(), root,
                                    attestationRoot.getPrivate(), spec.getAttestationChallenge()),
                            certificate(root, attestationRoot.getPublic(), root, attestationRoot.getPrivate(), null)};
                }
                KeyEntry entry = new KeyEntry(pair, spec, chain);
                ENTRIES.put(spec.getKeystoreAlias(), entry);
                return new KeyPair(pair.getPublic(), new OpaqueKey(entry));
            } catch (Exception e) {
                throw new IllegalStateException("Key generation failed", e);
            }
        }
    }

    public static final class Factory extends KeyFactorySpi {
        @Override
        @SuppressWarnings("unchecked")
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) {
            KeyGenParameterSpec spec = ((OpaqueKey) key).entry.spec;
            // Reports the key as inside secure hardware at TEE level with unlimited uses for every
            // key. A device takes these values from its hardware, not from the spec.
            return (T) new KeyInfo(spec.getKeystoreAlias(), true, KeyProperties.ORIGIN_GENERATED, 256,
                    spec.getKeyValidityStart(), spec.getKeyValidityForOriginationEnd(),
                    spec.getKeyValidityForConsumptionEnd(), spec.getPurposes(), spec.getEncryptionPaddings(),
                    spec.getSignaturePaddings(), spec.getDigests(), spec.getBlockModes(),
                    spec.isUserAuthenticationRequired(), spec.getUserAuthenticationValidityDurationSeconds(),
                    spec.getUserAuthenticationType(), spec.isUserAuthenticationRequired(),
                    spec.isUserAuthenticationValidWhileOnBody(), spec.isUnlockedDeviceRequired(),
                    spec.isUserPresenceRequired(), spec.isInvalidatedByBiometricEnrollment(),
                    spec.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT,
                    KeyProperties.UNRESTRICTED_USAGE_COUNT);
        }

        @Override protected PublicKey engineGeneratePublic(KeySpec spec) { throw new UnsupportedOperationException(); }
        @Override protected PrivateKey engineGeneratePrivate(KeySpec spec) { throw new UnsupportedOperationException(); }
        @Override protected Key engineTranslateKey(Key key) { throw new UnsupportedOperationException(); }
    }

    /** SHA256withECDSA inside the keystore; each init and each finished signature begins a new operation. */
    public static final class Signer extends SignatureSpi {
        private KeyEntry entry;
        private Signature signature;
        private long operation;

        @Override
        protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            if (!(key instanceof OpaqueKey)) throw new InvalidKeyException("Not an AndroidKeyStore key");
            entry = ((OpaqueKey) key).entry;
            if (!ENTRIES.containsValue(entry)) throw new InvalidKeyException("Key not found");
            try {
                signature = Signature.getInstance("SHA256withECDSA");
            } catch (Exception e) {
                throw new InvalidKeyException(e);
            }
            signature.initSign(entry.pair.getPrivate());
            operation = NEXT_OPERATION.incrementAndGet();
        }

        @Override protected void engineUpdate(byte b) throws SignatureException { signature.update(b); }
        @Override protected void engineUpdate(byte[] b, int off, int len) throws SignatureException { signature.update(b, off, len); }

        @Override
        protected byte[] engineSign() throws SignatureException {
            boolean authorized = AUTHORIZED_OPERATIONS.remove(operation);
            operation = NEXT_OPERATION.incrementAndGet();
            if (entry.spec.isUserAuthenticationRequired() && !authorized) {
                throw new SignatureException("Key user not authenticated");
            }
            return signature.sign();
        }

        /**
         * Ignores the parameter name and always returns the current operation number, which
         * authorize reads as the prompt's handle.
         */
        @Override protected Object engineGetParameter(String param) { return operation; }
        @Override protected void engineInitVerify(PublicKey key) throws InvalidKeyException { throw new InvalidKeyException("Verify with the public key"); }
        @Override protected boolean engineVerify(byte[] sig) { throw new UnsupportedOperationException(); }
        @Override protected void engineSetParameter(String param, Object value) { throw new UnsupportedOperationException(); }
    }
}
