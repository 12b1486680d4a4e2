/*
 * Stand-in for the maker's CipherManager (com.huawei.bsp.encrypt.cbb), which is not served.
 * Real, reversible AES-GCM encryption with the JDK's cipher, keyed from the key type and the
 * domain string; only encryptV2 and decryptV2, which this project calls.
 */
package com.huawei.bsp.encrypt.cbb;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加解密管理的替身
 */
public final class CipherManager {
    private static final CipherManager INSTANCE = new CipherManager();

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();

    private CipherManager() {
    }

    public static CipherManager getInstance() {
        return INSTANCE;
    }

    /**
     * 加密
     *
     * @param plain   明文
     * @param keyType 密钥类型
     * @param domain  密钥域
     * @return base64编码的密文
     * @throws CipherException 加密失败
     */
    public char[] encryptV2(char[] plain, KeyType keyType, String domain) throws CipherException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] encrypted = doCipher(Cipher.ENCRYPT_MODE, keyType, domain, iv,
            StandardCharsets.UTF_8.encode(CharBuffer.wrap(plain)));
        byte[] out = ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
        return Base64.getEncoder().encodeToString(out).toCharArray();
    }

    /**
     * 解密
     *
     * @param cipherText encryptV2得到的密文
     * @param keyType    密钥类型
     * @param domain     密钥域
     * @return 明文
     * @throws CipherException 解密失败
     */
    public char[] decryptV2(char[] cipherText, KeyType keyType, String domain) throws CipherException {
        byte[] in;
        try {
            in = Base64.getDecoder().decode(new String(cipherText));
        } catch (IllegalArgumentException e) {
            throw new CipherException(e);
        }
        if (in.length < IV_LENGTH) {
            throw new CipherException(new IllegalArgumentException("cipher text too short"));
        }
        byte[] plain = doCipher(Cipher.DECRYPT_MODE, keyType, domain, Arrays.copyOf(in, IV_LENGTH),
            ByteBuffer.wrap(in, IV_LENGTH, in.length - IV_LENGTH));
        CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
        return Arrays.copyOf(chars.array(), chars.limit());
    }

    private static byte[] doCipher(int mode, KeyType keyType, String domain, byte[] iv, ByteBuffer input)
        throws CipherException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((keyType.name() + ':' + domain).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            ByteBuffer output = ByteBuffer.allocate(cipher.getOutputSize(input.remaining()));
            cipher.doFinal(input, output);
            return Arrays.copyOf(output.array(), output.position());
        } catch (GeneralSecurityException e) {
            throw new CipherException(e);
        }
    }
}
