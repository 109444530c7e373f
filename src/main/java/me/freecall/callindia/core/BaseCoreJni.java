package me.freecall.callindia.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Body codec of the v2 protocol, shared with the replacement server: AES/CBC/PKCS5Padding with
 * key and IV taken from SHA-256 over the app type and a token (request: the timestamp of the
 * Authorization header; reply: the reply's Authorization header).
 */
public class BaseCoreJni {

    // Encrypts a request body.
    public static byte[] ged2(int appType, byte[] data, byte[] token) {
        return run(Cipher.ENCRYPT_MODE, appType, data, token);
    }

    // Decrypts a reply body; "" when it does not decode, which the JSON parser then refuses.
    public static String gdd2j(int appType, byte[] body, byte[] token) {
        byte[] plain = run(Cipher.DECRYPT_MODE, appType, body, token);
        return plain == null ? "" : new String(plain, StandardCharsets.UTF_8);
    }

    protected static byte[] run(int mode, int appType, byte[] data, byte[] token) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update((appType + ":").getBytes(StandardCharsets.UTF_8));
            byte[] hash = md.digest(token);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
