package com.jalvorix.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String preferences kept encrypted in a private SharedPreferences file. Values are AES encrypted
 * with a key made from the SHA-256 of secureKey and a fresh random IV each time; with encryptKeys the
 * keys are encrypted too, with a fixed IV so that a key always maps to the same stored name. Errors
 * are logged, never thrown: a value that cannot be stored is lost and one that cannot be read is
 * reported as absent.
 */
public class SecurePreferences {

    /**
     * CBC needs a 16-byte IV, which is why kIvLength is 16 and the IV is stored with every value.
     */
    private static final String kTransformation = "AES/CBC/PKCS5Padding";
    private static final int kIvLength = 16;

    private SharedPreferences mPreferences;
    private SecretKeySpec mKey;
    private boolean mEncryptKeys;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        mPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        mEncryptKeys = encryptKeys;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // SHA-256 gives 32 bytes, so the key is always AES-256 whatever the length of
            // secureKey.
            mKey = new SecretKeySpec(digest.digest(secureKey.getBytes("UTF-8")), "AES");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void put(String key, String value) {
        try {
            byte[] iv = new byte[kIvLength];
            // A new IV on each put means storing the same value twice gives different stored text.
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, iv, value.getBytes("UTF-8"));

            // The IV goes in front of the cipher text; getString splits it off again.
            byte[] stored = new byte[kIvLength + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, kIvLength);
            System.arraycopy(encrypted, 0, stored, kIvLength, encrypted.length);

            // apply() returns before the write reaches disk, so a failed disk write is not caught
            // here.
            mPreferences.edit().putString(storedKey(key), Base64.encodeToString(stored, Base64.NO_WRAP)).apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getString(String key) {
        try {
            String stored = mPreferences.getString(storedKey(key), null);
            if (stored == null) {
                return null;
            }
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            byte[] iv = new byte[kIvLength];
            // Stored data shorter than 16 bytes makes arraycopy throw, and the catch below then
            // reports the value as absent.
            System.arraycopy(bytes, 0, iv, 0, kIvLength);
            byte[] encrypted = new byte[bytes.length - kIvLength];
            System.arraycopy(bytes, kIvLength, encrypted, 0, encrypted.length);
            // Data stored under a different secureKey either fails here and returns null or
            // decrypts to other text.
            return new String(crypt(Cipher.DECRYPT_MODE, iv, encrypted), "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // The name a key is stored under: the key itself, or its encryption with an all-zero IV.
    private String storedKey(String key) throws Exception {
        if (!mEncryptKeys) {
            return key;
        }
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, new byte[kIvLength], key.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * A new Cipher on each call keeps calls independent, since init resets a Cipher's state.
     */
    private byte[] crypt(int mode, byte[] iv, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance(kTransformation);
        cipher.init(mode, mKey, new IvParameterSpec(iv));
        return cipher.doFinal(input);
    }
}
