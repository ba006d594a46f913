/*
 * Pairs one SharedPreferences file with an RSA key pair kept in the Android KeyStore under one
 * alias. Instances must come from defaultStorage, which loads the KeyStore and creates the key
 * pair if it is missing. store encrypts with the public key and Base64-encodes the result. If no
 * certificate exists, or on request, it writes plain Base64 under a prefixed key instead.
 * retrieveValue reads the prefixed key first, so a Base64-only value wins over an encrypted value
 * of the same name.
 */
package com.landeto.cedmobile.controller.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

/**
 * Stores values in SharedPreferences, encrypted with an RSA key kept in the Android KeyStore,
 * or only Base64-obfuscated when encryption is unavailable or disabled.
 */
public class SecureStorage {


    /**
     * A single preferences file is shared by every alias, so two instances with different aliases
     * see the same keys.
     */
    public static final String SHARED_PREFS_NAME = "SecureStorage.preferences";

        private static final String TAG = "SecureStorage";

        private static final String KEYSTORE_IDENTIFIER = "AndroidKeyStore";
        
        /**
         * Keeps Base64-only values apart from encrypted ones: "token" is stored as "obf-token".
         */
        private static final String OBFUSCATED_KEY_PREFIX = "obf-";
        // loading shared preference for save key
        private final SharedPreferences sharedPreferences;

        // KeyStore
    
        private KeyStore keyStore;

        // alias used to create Key
        private final String alias;

        // Constants
        private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Only obtains the KeyStore without loading it; defaultStorage replaces and loads it. If
     * getInstance fails, keyStore stays null.
     */
    private SecureStorage(String alias, SharedPreferences sharedPreferences) {

        this.alias = alias;
        this.sharedPreferences = sharedPreferences;
        try {
                    keyStore = KeyStore.getInstance(KEYSTORE_IDENTIFIER); // using Key store
                } catch (KeyStoreException e) {
            Log.e(TAG, "Error initialize SecureStorage", e);
                    e.printStackTrace();
                }
    }

    /**
     * Returns null if the KeyStore cannot be loaded. Key creation errors are only logged inside
     * createKey, so the storage can come back without a key; store then finds no certificate and
     * falls back to Base64.
     */
    public static SecureStorage defaultStorage(String alias, Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        SecureStorage secureStorage = new SecureStorage(alias, sharedPreferences);

        try {
                           
                    secureStorage.keyStore = KeyStore.getInstance(KEYSTORE_IDENTIFIER);
                    // The AndroidKeyStore must be loaded, with a null parameter, before its
                    // entries can be queried.
                    secureStorage.keyStore.load(null);
                    boolean containsAlias = secureStorage.keyStore.containsAlias(alias);

                    if(!containsAlias) {
                        secureStorage.createKey(alias, context);
                    }

                }catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
                    Log.e(TAG, "Error at perform defaultStorage", e);
                    e.printStackTrace();
                   return null;
                }   
                    
                

        return secureStorage;
    }


    public static String getObfuscatedValueKey(String key) {
        return OBFUSCATED_KEY_PREFIX + key;
    }

	/**
	 * It will encrypt and save the value
	 * 
	 * @param plainText is the value you need to save
	 * @param targetKey the preference key to save it under
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public void store(String plainText, String targetKey) throws GeneralSecurityException, IOException {
		// Encryption is attempted; the Base64 fallback happens only if no certificate is found.
		store(plainText, targetKey,false);
	}

	/**
	 * Encrypts and saves the value; falls back to obfuscation under a prefixed key
	 * when encryption fails or is disabled.
	 *
	 * @param plainText the value to save
	 * @param targetKey the preference key to save it under
	 * @param disableEncryption only obfuscate the value
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public void store(String plainText, String targetKey, boolean disableEncryption) throws GeneralSecurityException, IOException {
		// Encryption runs even when disableEncryption is true, and its result is then discarded.
		// Empty input is returned unchanged and stored under the plain key. Security and I/O
		// exceptions propagate instead of triggering the fallback.
		String encryptedBase64encoded = encryptString(plainText, alias);

        // Neither branch removes the entry stored under the other key.
        if (encryptedBase64encoded ==  null || disableEncryption) {
            encryptedBase64encoded = obfuscateString(plainText);
			targetKey = getObfuscatedValueKey(targetKey);
        }

		// apply updates the in-memory values immediately and writes them to disk asynchronously.
		sharedPreferences.edit().putString(targetKey, encryptedBase64encoded).apply();
	}

	/**
	 * Removes both the encrypted and the obfuscated value stored under the key.
	 */
	public void removeValue(String targetKey) {
		// Clears both storage forms, so neither can resurface on a later retrieveValue.
		sharedPreferences.edit().remove(targetKey).remove(getObfuscatedValueKey(targetKey)).apply();
	}


    /**
     * Returns null when neither key exists (null passes through decryptString unchanged) and also
     * when decryption fails, so callers cannot tell these cases apart.
     */
    public String retrieveValue(String targetKey) {
        String obfuscated = sharedPreferences.getString(getObfuscatedValueKey(targetKey), null);
        if (obfuscated != null) {
            return unobfuscateString(obfuscated);
        }

        String encryptedBase64Encoded = sharedPreferences.getString(targetKey, null);
        String decryptedValue = decryptString(encryptedBase64Encoded, alias);

        return decryptedValue;
    }

    /**
     * Generates a self-signed RSA pair whose certificate is valid from now for one year, with
     * serial number 1. Any failure is only logged.
     */
    private void createKey(String cn, Context context) {
            try {

                if (!keyStore.containsAlias(cn)) {
// Create new key if needed

                        Calendar start = Calendar.getInstance();
                        Calendar end = Calendar.getInstance();
                        end.add(Calendar.YEAR, 1);
                        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                                .setAlias(cn)
                                .setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                                .setSerialNumber(BigInteger.ONE)
                                .setStartDate(start.getTime())
                                .setEndDate(end.getTime())
                                .build();
                        KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", KEYSTORE_IDENTIFIER);
                        kpGenerator.initialize(spec);
                        // The generated pair is stored in the AndroidKeyStore under cn, which is
                        // why the returned object is not kept.
                        kpGenerator.generateKeyPair();
                        }
                    }
                 catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                    Log.e(TAG, "Error at perform createKey", e);
                    e.printStackTrace();
                }





        }


    /**
     * This method encrypt with alias.
     * @param input to be encrypted
     * @param alias of the key
     * @return the Base64 encoded cipher text, or null if the key has no certificate
     * @throws GeneralSecurityException
     * @throws IOException
     */

    private String encryptString(String input, String alias) throws GeneralSecurityException, IOException {

        // Null or empty input is returned as is, so it is never encrypted.
        if (TextUtils.isEmpty(input)) {
            return input;
        }

            Certificate mCert = keyStore.getCertificate(alias);
            // A missing certificate means the alias has no key; returning null tells store to fall
            // back to Base64.
            if (mCert == null) {
                Log.e(TAG, "SecureStorage encryption failed. KeyStore.getCertificate == null. " + alias);
                return null;
            }
            RSAPublicKey publicKey = (RSAPublicKey) mCert.getPublicKey();

// Encrypt the text
            Cipher input_cipher = Cipher.getInstance(TRANSFORMATION, "AndroidOpenSSL");
            // PKCS#1 v1.5 padding encrypts a single block, so the UTF-8 input can be at most the
            // key length minus 11 bytes, e.g. 245 bytes for a 2048-bit key.
            input_cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    outputStream, input_cipher);
            cipherOutputStream.write(input.getBytes("UTF-8"));
            // Closing the stream finalizes the cipher; without it, the output buffer would hold no
            // ciphertext.
            cipherOutputStream.close();

            byte[] values = outputStream.toByteArray();

// Convert to Base64 code.
            String enc_data = Base64.encodeToString(values, Base64.DEFAULT);

             
                        return enc_data;

    }

    private String obfuscateString(String input) {
        if (TextUtils.isEmpty(input)) return input;
        return Base64.encodeToString(input.getBytes(), Base64.DEFAULT);
    }

    private String unobfuscateString(String encoded) {
        if (TextUtils.isEmpty(encoded)) return encoded;
        byte[] enc = encoded.getBytes();
        byte[] dec = Base64.decode(enc, Base64.DEFAULT);
        return new String(dec);
    }

    private String decryptString(String cipherText, String alias) {
     

        if (TextUtils.isEmpty(cipherText)) {
            return cipherText;
        }
   
        PrivateKey privateKey = null;

        try {
            // AndroidKeyStore keys have no password, hence null. A missing alias gives a null key,
            // init then fails, and the error is caught and returned as null.
            privateKey = (PrivateKey) keyStore.getKey(alias, null);

            Cipher output = Cipher.getInstance(TRANSFORMATION);

            output.init(Cipher.DECRYPT_MODE, privateKey);

            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(cipherText, Base64.DEFAULT)), output);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            // The cipher stream is read one byte at a time until -1, then copied into an array of
            // the same length.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }

            // Decodes with UTF-8 to mirror the encoding used in encryptString.
            String finalText = new String(bytes, 0, bytes.length, "UTF-8");
    

            return finalText;
        } catch( GeneralSecurityException | IOException e) {
            Log.e(TAG, "Error at decryptString", e);
            e.printStackTrace();
           
            return null;
        }

    
    }


}
