/*
 * Encrypts and decrypts UTF-8 text with AES under a Base64-encoded key, passing ciphertext around
 * as Base64 strings. The constructor builds one encrypting and one decrypting Cipher from the same
 * key spec, and encrypt and decrypt reuse them, returning null when any step throws.
 */
package nxd;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * aes加解密类
 */
public class AesCrypto {

    private String algorithm = "AES";  //算法类型
    private SecretKeySpec keySpec = null;
    private Cipher encryptCipher = null;    //加密器
    private Cipher decryptCipher = null;    //解密器

    /**
     * 构造方法，传递字符串密钥
     *
     * @param key        BASE64编码的密钥
     * @throws Exception 密钥无效或算法不可用时
     */
    public AesCrypto(String key) throws Exception {
        //BASE64编码密钥
        keySpec = new SecretKeySpec(Base64.decodeBase64(key), this.algorithm);
        // Only "AES" is given, so the cipher mode and padding are the provider's defaults.
        this.encryptCipher = Cipher.getInstance(this.algorithm);       //获取加密器
        this.encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);              //设置为加密模式
        this.decryptCipher = Cipher.getInstance(this.algorithm);       //获取解密器
        this.decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);              //设置为解密模式
    }

    /**
     * 加密方法
     *
     * @param data       待加密内容
     * @return       加密后字符串
     */
    public String encrypt(String data){
        try {
            // doFinal resets the cipher to its initialized state, so the same instance serves
            // every call.
            byte[] rawBytes  = this.encryptCipher.doFinal(data.getBytes("utf-8"));  //加密
            return Base64.encodeBase64String(rawBytes);   //base64编码
        } catch (Exception e) {
            // A null data argument also ends here, since getBytes throws.
            return null;
        }
    }

    /**
     * 解密方法
     *
     * @param data       待解密内容
     * @return       解密后字符串
     */
    public String decrypt(String data){
        try {
            // Expects exactly the Base64 text that encrypt returns.
            byte[] rawBytes = Base64.decodeBase64(data);                       //base64解密
            byte[] resultBytes = this.decryptCipher.doFinal(rawBytes);         //解密

            return new String(resultBytes, "utf-8");
        } catch (Exception e) {
            // Ciphertext made under another key also lands here, so callers must check for null.
            return null;
        }
    }
}
