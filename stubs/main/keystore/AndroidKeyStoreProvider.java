// Stand-in for the device's "AndroidKeyStore" (the keystore belongs to the device and Robolectric
// has none): software keys, generated from a KeyGenParameterSpec and kept under its alias for the
// life of the process. EC keys come from BouncyCastle, AES keys from the JDK. The host registers
// it first, as the device does: Security.insertProviderAt(new AndroidKeyStoreProvider(), 1).
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class AndroidKeyStoreProvider extends Provider
{
    /** Each alias's KeyPair or SecretKey. */
    static final Map<String, Object> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider()
    {
        super("AndroidKeyStore", "1.0", "Software stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    private static KeyGenParameterSpec spec(final AlgorithmParameterSpec params)
        throws InvalidAlgorithmParameterException
    {
        if (!(params instanceof KeyGenParameterSpec))
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        return (KeyGenParameterSpec) params;
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi
    {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(final int keysize, final SecureRandom random)
        {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        public void initialize(final AlgorithmParameterSpec params, final SecureRandom random)
            throws InvalidAlgorithmParameterException
        {
            spec = spec(params);
        }

        @Override
        public KeyPair generateKeyPair()
        {
            try
            {
                // These are plain software keys whose private half gives its bytes from
                // getEncoded, while the device keystore's private keys give null.
                final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
                // Only the alias and the curve are taken from the spec; purposes, digests and
                // user-authentication rules are not enforced, unlike on the device.
                generator.initialize(spec.getAlgorithmParameterSpec());
                final KeyPair pair = generator.generateKeyPair();
                KEYS.put(spec.getKeystoreAlias(), pair);
                return pair;
            }
            catch (final Exception error)
            {
                throw new IllegalStateException(error);
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi
    {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(final SecureRandom random)
        {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(final AlgorithmParameterSpec params, final SecureRandom random)
            throws InvalidAlgorithmParameterException
        {
            spec = spec(params);
        }

        @Override
        protected void engineInit(final int keysize, final SecureRandom random)
        {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey()
        {
            try
            {
                // A JDK key kept under the spec's alias, with readable bytes and no enforced
                // purposes or block modes, unlike the device's secret keys.
                final KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                final SecretKey key = generator.generateKey();
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            }
            catch (final Exception error)
            {
                throw new IllegalStateException(error);
            }
        }
    }

    /** Only the public key of a generated pair, as the device's certificate carries it. */
    static final class KeyCertificate extends Certificate
    {
        private final PublicKey key;

        KeyCertificate(final PublicKey key)
        {
            super("X.509");
            this.key = key;
        }

        @Override
        public byte[] getEncoded()
        {
            // This is the bare public key encoding, not a DER certificate, so parsing it as X.509
            // fails; the device keystore returns a full self-signed certificate.
            return key.getEncoded();
        }

        @Override
        public void verify(final PublicKey key)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(final PublicKey key, final String sigProvider)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString()
        {
            return "KeyCertificate[" + key.getAlgorithm() + "]";
        }

        @Override
        public PublicKey getPublicKey()
        {
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi
    {
        @Override
        public Key engineGetKey(final String alias, final char[] password)
        {
            final Object entry = KEYS.get(alias);
            return entry instanceof KeyPair ? ((KeyPair) entry).getPrivate() : (Key) entry;
        }

        @Override
        public Certificate[] engineGetCertificateChain(final String alias)
        {
            final Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public Certificate engineGetCertificate(final String alias)
        {
            final Object entry = KEYS.get(alias);
            return entry instanceof KeyPair ? new KeyCertificate(((KeyPair) entry).getPublic()) : null;
        }

        @Override
        public Date engineGetCreationDate(final String alias)
        {
            // Always null here; the device keystore reports when the key was created.
            return null;
        }

        @Override
        public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain)
        {
            // Importing is refused here, whereas the device keystore accepts imported keys and
            // certificates through setEntry.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(final String alias, final Certificate cert)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(final String alias)
        {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases()
        {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(final String alias)
        {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize()
        {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(final String alias)
        {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(final String alias)
        {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(final Certificate cert)
        {
            return null;
        }

        @Override
        public void engineStore(final OutputStream stream, final char[] password)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineLoad(final InputStream stream, final char[] password)
        {
        }
    }
}
