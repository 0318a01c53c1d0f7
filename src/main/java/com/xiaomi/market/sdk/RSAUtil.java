/*
 * RSA encryption and decryption of byte data with PKCS#1 padding through the BouncyCastle
 * provider, plus loaders for a public key from an X.509 certificate and a private key from a
 * PKCS#12 store. Inputs longer than one RSA block are cut into fixed chunks, each encrypted or
 * decrypted by its own doFinal call and the outputs concatenated. The String overloads add Base64
 * on the ciphertext side, and the key loaders always close the stream they are given.
 */
package com.xiaomi.market.sdk;

import android.util.Log;

import com.android.internal.org.bouncycastle.jce.provider.BouncyCastleProvider;
import com.android.internal.org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.Cipher;

public class RSAUtil {
	public static final String KEY_ALGORITHM = "RSA/NONE/PKCS1Padding";

	public static final String TAG = "MarketRSAUtil";

	private static final int KEY_SIZE = 1024;

	/**
	 * A 1024-bit key gives 128-byte RSA blocks, the size of each ciphertext chunk.
	 */
	private static final int GROUP_SIZE = KEY_SIZE / 8;

	/**
	 * PKCS#1 v1.5 padding takes at least 11 bytes per block, so each plaintext chunk holds at most
	 * 117 bytes.
	 */
	private static final int ENCRYPT_GROUP_SIZE = GROUP_SIZE - 11;

	static {
		// Registering the provider here lets every Cipher.getInstance(..., "BC") call below
		// resolve.
		Security.addProvider(new BouncyCastleProvider());
	}

	public static byte[] decrypt(byte[] data, Key key) throws Exception {
		// Input over 128 bytes is treated as a run of 128-byte ciphertext blocks, as the chunked
		// encrypt produces.
		if (data.length > GROUP_SIZE) {
			ByteArrayOutputStream dout = new ByteArrayOutputStream();

			byte[] out = new byte[GROUP_SIZE];
			Cipher cipher = Cipher.getInstance(KEY_ALGORITHM, "BC");
			cipher.init(Cipher.DECRYPT_MODE, key);

			int length;
			for (int offset = 0; offset < data.length; offset += GROUP_SIZE) {
				length = data.length - offset;
				if (length > GROUP_SIZE) {
					length = GROUP_SIZE;
				}
				System.arraycopy(data, offset, out, 0, length);
				// doFinal resets the cipher to its initialized state, so one Cipher instance
				// serves every block.
				dout.write(cipher.doFinal(out, 0, length));
			}

			return dout.toByteArray();
		} else {
			Cipher cipher = Cipher.getInstance(KEY_ALGORITHM, "BC");

			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] result = cipher.doFinal(data);

			return result;
		}
	}

	/**
	 * 解密
	 * 
	 * @param sig
	 *            base64编码后的加密字节
	 * @param key
	 *            密钥
	 * @return 明文
	 */
	public static byte[] decrypt(String sig, Key key) throws Exception {
		byte[] data = Base64.decode(sig);

		return decrypt(data, key);
	}

	/**
	 * 加密
	 * 
	 * @param source
	 *            要加密的数据
	 * @param key
	 *            密钥
	 * @return key加密后的字节，注意，这里并没有对输出进行base64编码
	 */
	public static byte[] encrypt(byte[] source, Key key) throws Exception {
		// Example: 300 bytes split into 117, 117 and 66, each becoming a 128-byte block, giving
		// 384 bytes of output.
		if (source.length > ENCRYPT_GROUP_SIZE) {
			// 如果有多个块
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			byte[] buffer = new byte[ENCRYPT_GROUP_SIZE];

			int offset = 0;

			Cipher cipher = Cipher.getInstance(KEY_ALGORITHM, "BC");
			cipher.init(Cipher.ENCRYPT_MODE, key);

			while (offset < source.length) {
				int num = source.length - offset;
				if (num > ENCRYPT_GROUP_SIZE) {
					num = ENCRYPT_GROUP_SIZE;
				}

				// 逐块复制加密
				System.arraycopy(source, offset, buffer, 0, num);
				byte[] result = cipher.doFinal(buffer, 0, num);
				out.write(result);

				// The offset grows by the full chunk size; the last chunk's shorter num only
				// limits how much is copied.
				offset += ENCRYPT_GROUP_SIZE;
			}

			return out.toByteArray();
		} else {
			// 如果只有一个块
			Cipher cipher = Cipher.getInstance(KEY_ALGORITHM, "BC");

			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] result = cipher.doFinal(source);

			return result;
		}
	}

	/**
	 * 加密
	 * 
	 * @param sig
	 *            要加密的明文
	 * @param key
	 *            加密密钥
	 * @return key加密并base64后的字节
	 */
	public static byte[] encrypt(String sig, Key key) throws Exception {
		// sig.getBytes() uses the platform default charset; the result is Base64 text as bytes,
		// while decrypt(String) expects such Base64 text back.
		return Base64.encode(encrypt(sig.getBytes(), key));
	}

	/**
	 * 获得X509标准的公钥
	 */
	public static PublicKey getPublicKeyByX509Cer(String cerFileName)
			throws Exception {
		return getPublicKeyByX509Cer(new FileInputStream(cerFileName));
	}

	/**
	 * 获得X509标准的公钥
	 */
	public static PublicKey getPublicKeyByX509Cer(InputStream x509Is)
			throws Exception {
		try {
			CertificateFactory certificatefactory = CertificateFactory
					.getInstance("X.509");
			X509Certificate cert = (X509Certificate) certificatefactory
					.generateCertificate(x509Is);
			return cert.getPublicKey();
		} finally {
			if (x509Is != null) {
				try {
					x509Is.close();
				} catch (IOException e) {
					Log.e(RSAUtil.TAG, "get public key failed : "
							+ e.toString());
				}
			}
		}
	}

	/**
	 * 获得PKCS12标准的私钥
	 */
	public static PrivateKey getPrivateKeyByPKCS12(String p12FileName,
			String password) throws Exception {
		return getPrivateKeyByPKCS12(
				new FileInputStream(p12FileName), password);
	}

	/**
	 * 获得PKCS12标准的私钥
	 */
	public static PrivateKey getPrivateKeyByPKCS12(InputStream p12Is,
			String password) throws Exception {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			char[] passwordChar = null;
			// A null or all-whitespace password loads the store with a null password and reads the
			// key with one too.
			if (password != null && !password.trim().equals("")) {
				passwordChar = password.toCharArray();
			}
			ks.load(p12Is, passwordChar);
			Enumeration<String> aliasenum = ks.aliases();
			String keyAlias = null;
			// Only the first alias the store lists is used, so the private key must be that entry.
			if (aliasenum.hasMoreElements()) {
				keyAlias = aliasenum.nextElement();
			}
			return (PrivateKey) ks.getKey(keyAlias, passwordChar);
		} finally {
			if (p12Is != null) {
				try {
					p12Is.close();
				} catch (IOException e) {
					Log.e(RSAUtil.TAG,
							"get private key failed : " + e.toString());
				}
			}
		}
	}
}
