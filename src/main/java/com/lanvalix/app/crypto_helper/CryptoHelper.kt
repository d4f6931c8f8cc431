/*
 * Turns two input strings into a passphrase, stretches it into an AES-256 key with PBKDF2, and
 * encrypts or decrypts UTF-8 text with that key in CBC mode. createPrivateKey builds the
 * passphrase, deriveAesKey runs again on every hash and deHash call with the fixed salt, and
 * decodeApiKey feeds createPrivateKey's result into deHash. Encrypted values travel as one Base64
 * string whose first 16 bytes are the IV, the layout hash writes and deHash reads back.
 */
package com.lanvalix.app.crypto_helper

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class CryptoHelper {

  // Used as the PBKDF2 salt.
  private val saltText: String =
    "<SALT_PLACEHOLDER>"

  private fun deriveAesKey(privateKey: String): ByteArray {
    val salt = saltText.toByteArray(StandardCharsets.UTF_8)
    // Changing the salt, iteration count or length yields a different key, so strings produced
    // earlier can no longer be decrypted.
    val iterations = 10_000
    val keyLength = 256
    val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
    val spec = PBEKeySpec(privateKey.toCharArray(), salt, iterations, keyLength)
    return factory.generateSecret(spec).encoded
  }

  // Encrypts with AES-CBC; output is Base64 of IV (16 bytes) followed by ciphertext.
  fun hash(plainText: String, privateKey: String): String {
    val keyBytes = deriveAesKey(privateKey)
    val secretKey = SecretKeySpec(keyBytes, "AES")

    val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
    val iv = ByteArray(16)
    // A fresh random IV per call makes the same text and key give different output each time; 5
    // bytes of text become 16 IV bytes plus one 16-byte padded block, 32 bytes or 44 Base64
    // characters.
    SecureRandom().nextBytes(iv)
    val ivSpec = IvParameterSpec(iv)

    cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
    val cipherText = cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8))

    val combined = ByteArray(iv.size + cipherText.size)
    System.arraycopy(iv, 0, combined, 0, iv.size)
    System.arraycopy(cipherText, 0, combined, iv.size, cipherText.size)

    return Base64.encodeToString(combined, Base64.NO_WRAP)
  }

  fun deHash(cipherTextBase64: String, privateKey: String): String {
    val keyBytes = deriveAesKey(privateKey)
    val secretKey = SecretKeySpec(keyBytes, "AES")

    val combined = Base64.decode(cipherTextBase64, Base64.NO_WRAP)
    // Fewer than 16 decoded bytes make copyOfRange throw, and a wrong key usually fails the
    // padding check in doFinal.
    val iv = combined.copyOfRange(0, 16)
    val cipherText = combined.copyOfRange(16, combined.size)

    val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
    val ivSpec = IvParameterSpec(iv)
    cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)

    val plainBytes = cipher.doFinal(cipherText)
    return String(plainBytes, StandardCharsets.UTF_8)
  }

  // Interleaves the zero-padded inputs: digits of str1 and str2 from the end,
  // then the first three digits of str1.
  fun createPrivateKey(str1Input: String, str2Input: String): String {
    // Shorter inputs are left-padded with '0' and only the first 10 and 7 characters are read.
    // Example: "123" and "45" pad to 0000000123 and 0000045, giving the 17-character key
    // 35241000000000000.
    val str1 = str1Input.padStart(10, '0')
    val str2 = str2Input.padStart(7,  '0')

    val headBuilder = StringBuilder()
    headBuilder.append(str1.substring(9, 10))
          .append(str2.substring(6, 7))
          .append(str1.substring(8, 9))
          .append(str2.substring(5, 6))
          .append(str1.substring(7, 8))
          .append(str2.substring(4, 5))
          .append(str1.substring(6, 7))
          .append(str2.substring(3, 4))
          .append(str1.substring(5, 6))
          .append(str2.substring(2, 3))
          .append(str1.substring(4, 5))
          .append(str2.substring(1, 2))
          .append(str1.substring(3, 4))
          .append(str2.substring(0, 1))
          .append(str1[0])
          .append(str1[1])
          .append(str1[2])
    return headBuilder.toString()
  }

  fun decodeApiKey(
    nationalId: String,
    packageNumber: String,
    apiKey: String
  ): String {
    return deHash(apiKey, createPrivateKey(nationalId, packageNumber))
  }
}
