package com.jalnovia.bi.license;

import java.security.Provider;
import java.security.Security;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * <pre>
 * 描述：license 内容的解密。
 * 
 * 构造函数表：
 * 		private DESClient(int algorithmType)
 * </pre>
 */

public class DESClient {
    private static final int ALGORITHM_DES = 1;

    private static final int ALGORITHM_DESEDE = 2;

    private static final int ALGORITHM_BLOWFISH = 3;

    private Cipher cipher; // 密码

    private SecretKey secretKey; // 密钥

    private String algorithmName; // 算法名

    private static DESClient instance;
    /**
     * 解密密钥（16进制字符串）。
     */
    private static String ENCRYPTED_KEY = "B5584A5D9B61C23BE52CA1168C9010894C4FE9ABC8E9F251";

    /**
     * <pre>
     * 方法名称：setAlgorithm()
     * 
     * 描述：设置算法名称
     * 
     * 输入参数：
     * 		algorithmType：int 算法类型
     * </pre>
     */
    private void setAlgorithm(int algorithmType) {
        switch (algorithmType) {
        case ALGORITHM_DESEDE:
            algorithmName = "DESede";
            break;
        case ALGORITHM_BLOWFISH:
            algorithmName = "Blowfish";
            break;
        // Any type other than 2 or 3, including 1, selects DES.
        default:
            algorithmName = "DES";
        }
    }

    /**
     * <pre>
     * 方法名称：DESClient()
     * 
     * 构造函数：获取加密实例
     * 		DESClient(int algorithmType) 根据算法类型获取。
     * 		
     * 输入参数：
     * 		1：des ,2:desede,3:Blowfish
     * </pre>
     */

    private DESClient(int algorithmType) throws Exception {
        setAlgorithm(algorithmType);
        //选择provider
        String provider="SunJCE";
        Properties p = System.getProperties();
        // On an IBM JVM the SunJCE classes may be absent, so the vendor string picks which
        // provider class to load.
        if(p.getProperty("java.vendor")!=null&&p.getProperty("java.vendor").toLowerCase().contains("ibm")){
            provider="IBMJCE";
        }
        
        if (provider != null && provider.equalsIgnoreCase("IBMJCE")) {
            // Security.addProvider appends at the lowest preference and changes nothing if a
            // provider with that name is already installed, so repeated construction is harmless.
            Security.addProvider((Provider) Class.forName(
                "com.ibm.crypto.provider.IBMJCE").newInstance());
        } else {
            Security.addProvider((Provider) Class.forName(
                "com.sun.crypto.provider.SunJCE").newInstance());
        }
                   
        // Make sure we can get the cipher.
        cipher = Cipher.getInstance(algorithmName);
    }

    /**
     * <pre>
     * 方法名称：setKey
     * 
     * 本方法的功能描述：设置解密密钥。
     * 
     * 输入参数：
     *    byte[] key 密钥资料。
     * 返回结果说明：
     *     无 (secretkey 全局变量里)
     * </pre>
     */
    private void setKey(byte[] key) {
        // generate a secret key.
        secretKey = new SecretKeySpec(key, algorithmName);
    }

    /**
     * 
     * <pre>
     * 方法名称：decryptBytes
     * 
     * 本方法的功能描述：解密方法。
     * 
     * 输入参数：
     *     byte[] decryptText ；要解密的资料
     *     byte[] key；密钥
     * 返回结果说明：
     *     byte[] 解密后的资料。
     * </pre>
     */
    private byte[] decryptBytes(byte[] decryptText, byte[] key)
        throws Exception {
        // set the key before we try to de/en-crypt information.
        setKey(key);

        // initialize the cipher for decryption.
        cipher.init(Cipher.DECRYPT_MODE, secretKey);

        // now, decrypt the data
        return cipher.doFinal(decryptText);
    }

    /**
     * <pre>
     * 方法名称：hexToBytes
     * 
     * 本方法的功能描述：
     * 		把16进制的字符串转换为byte[]数组。
     * 
     * 输入参数：
     * 		16进制字符串
     * 返回结果说明：
     * 		转换后的byte[]
     * </pre>
     */

    private byte[] hexToBytes(String hexString) throws IllegalArgumentException {
        // An odd-length string cannot split into two-digit pairs, so it is rejected before any
        // parsing; a non-hex pair makes Integer.parseInt throw NumberFormatException.
        if (hexString.length() % 2 != 0)
            throw new IllegalArgumentException();
        char[] arr = hexString.toCharArray();
        byte[] b = new byte[hexString.length() / 2];
        for (int i = 0, j = 0, l = hexString.length(); i < l; i++, j++) {
            String swap = "" + arr[i++] + arr[i];
            // Each pass reads the pair arr[i], arr[i+1] (the loop header adds the second step), so
            // "A1" gives 161 and "FF" gives 255, stored as the byte -1.
            int byteint = Integer.parseInt(swap, 16) & 0xFF;
            b[j] = new Integer(byteint).byteValue();
        }
        return b;
    }

    /**
     * <pre>
     * 方法名称：decrypt
     * 
     * 本方法的功能描述：
     * 		用 DESede 解密16进制的密文。
     * 输入参数：
     * 		encryptedPasswd 16进制的密文
     * </pre>
     */
    public static String decrypt(String encryptedPasswd)
        throws Exception {
        // The instance is created lazily on first use and reused afterwards.
        if (null == instance) {
            instance = new DESClient(ALGORITHM_DESEDE);
        }
        // The plaintext bytes are decoded with the platform default charset, and the key is
        // re-parsed from hex on every call.
        String plaintext = new String(instance.decryptBytes(
            instance.hexToBytes(encryptedPasswd) , instance.hexToBytes(ENCRYPTED_KEY)));
        return plaintext;
    }
  
   
}
