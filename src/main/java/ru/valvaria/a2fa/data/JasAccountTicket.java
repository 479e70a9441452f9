/*
 * Holds a ticket with a request id, an address, a PIN length and an AES key, converted to and from
 * JSON using only the @Expose fields. decryptResponse uses that key to open a packet of three
 * dot-separated base64url parts (nonce, ciphertext, tag) with AES-GCM, and returns the plaintext
 * decoded as UTF-8.
 */
package ru.valvaria.a2fa.data;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.nimbusds.jose.util.StandardCharset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JasAccountTicket {
    @Expose public String reqID = null;
    @Expose public String jasAddress = null;
    @Expose public int pinLen = 0;
    @Expose public byte[] key = null;

    public final String encryptionAlg = "AES/GCM/NoPadding";
    /**
     * Passed to GCMParameterSpec as the tag length in bits; the AES key size comes from the length
     * of key.
     */
    public final int encryptionKeySize = 128;

    public String decryptResponse(@NonNull String packet) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        if (key == null) throw new IllegalArgumentException("Ticket decryption key missing");

        // split takes a regex, hence the escaped dot; trailing empty parts are dropped, so a
        // packet ending in a dot fails the count check.
        String[] elems = packet.split("\\.");        // nonce | cipher | tag
        if (elems.length != 3) throw new IllegalArgumentException("Incorrect encrypted packet format");

        final int flags = Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE;
        byte[] nonce  = Base64.decode(elems[0], flags);
        byte[] cipher = Base64.decode(elems[1], flags);
        byte[] tag    = Base64.decode(elems[2], flags);

        GCMParameterSpec params = new GCMParameterSpec(encryptionKeySize, nonce);
        SecretKeySpec key = new SecretKeySpec(this.key, "AES");
        Cipher cipherAlg = Cipher.getInstance(encryptionAlg);
        cipherAlg.init(Cipher.DECRYPT_MODE, key, params);

        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        CipherOutputStream cipherStream = new CipherOutputStream(byteStream, cipherAlg);

        cipherStream.write(cipher);
        // Java's GCM expects the tag appended to the ciphertext, so the two parts are fed in back
        // to back.
        cipherStream.write(tag);
        // close finishes the cipher, and the tag is only processed there, so the buffer holds the
        // full plaintext only after this call.
        cipherStream.close();
        return new String(byteStream.toByteArray(), StandardCharset.UTF_8);
    }

    @Override
    public String toString() {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.toJson(this);
    }

    static public JasAccountTicket fromString(@NonNull String json) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.fromJson(json, JasAccountTicket.class);
    }

    public JasAccountTicket() {};
}
