/*
 * Stand-in for the device's "AndroidKeyStore" (a hardware-backed key store that the Robolectric
 * host lacks): an in-memory KeyStore of that type. It generates no keys, so the app's
 * SecureStorage finds no certificate and takes its own fallback (Base64 values under "obf-" keys).
 */
package stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class AndroidKeyStoreStandIn extends Provider {

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStoreStandIn", "1.0", "in-memory AndroidKeyStore stand-in");
        put("KeyStore.AndroidKeyStore", Spi.class.getName());
    }

    /** Registers the key store type once per JVM. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStoreStandIn") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    public static final class Spi extends KeyStoreSpi {
        private final Map<String, Key> keys = new HashMap<>();
        private final Map<String, Certificate> certificates = new HashMap<>();

        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = certificates.get(alias);
            return c == null ? null : new Certificate[]{c};
        }
        @Override public Certificate engineGetCertificate(String alias) { return certificates.get(alias); }
        /**
         * Always null in this stub, where the platform gives the entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            keys.put(alias, key);
            if (chain != null && chain.length > 0) certificates.put(alias, chain[0]);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { certificates.put(alias, cert); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); certificates.remove(alias); }
        @Override public Enumeration<String> engineAliases() {
            Map<String, Boolean> all = new HashMap<>();
            for (String a : keys.keySet()) all.put(a, true);
            for (String a : certificates.keySet()) all.put(a, true);
            return Collections.enumeration(all.keySet());
        }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias) || certificates.containsKey(alias); }
        /**
         * An alias holding both a key and a certificate counts twice here, while the platform
         * counts each alias once.
         */
        @Override public int engineSize() { return keys.size() + certificates.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return !keys.containsKey(alias) && certificates.containsKey(alias); }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Certificate> e : certificates.entrySet()) if (e.getValue().equals(cert)) return e.getKey();
            return null;
        }
        /**
         * Does nothing here, where the platform key store throws because it cannot be written to a
         * stream.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        /**
         * Ignores the stream, where the platform rejects a non-null one.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
