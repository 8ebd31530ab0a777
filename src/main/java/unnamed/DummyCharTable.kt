/*
 * Hex encoding helpers plus SHA-256 digests and AES/CBC/PKCS5Padding encryption, with keys and IVs
 * given as hex text. Text becomes bytes, goes through the cipher, and comes back as lowercase hex
 * via encodeToHexChars; decryption reverses this through hexToBytes. Crypto failures are logged
 * and turned into null, which the string wrappers turn into an empty string, while malformed hex
 * makes hexToBytes throw.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object DummyCharTable {
    @JvmStatic
    @JvmName("digest")
    fun sha256Hex(text: String): String? = sha256(text)?.encodeToHexChars()?.concatToString()

    fun encryptAesToHex(
        key: String,
        data: ByteArray,
        iv: String
    ): String? = encryptAes(key, data, iv)?.let { bytesToHexString(it) }

    fun bytesToHexString(bytes: ByteArray): String = bytes.encodeToHexChars().concatToString()

    fun hexToBytes(hexString: String): ByteArray {
        val hexInput = hexString.lowercase().toCharArray()
        val chars = hexInput.size
        // Odd length is rejected here, unlike hexToIntArray, which pads with a leading zero.
        if (chars and 1 != 0) {
            throw IllegalArgumentException("Odd number of characters.")
        }
        val byteLength = chars shr 1
        val bytes = ByteArray(byteLength)
        var stringIndex = 0
        for (idx in 0 until byteLength) {
            // The first character of each pair is the high nibble: "a5" gives 10 shl 4 or 5, which
            // is 165, stored as the byte -91.
            val high = hexInput[stringIndex].hexDigitValue(stringIndex) shl 4
            stringIndex++
            val low = hexInput[stringIndex].hexDigitValue(stringIndex)
            stringIndex++
            bytes[idx] = (high or low and 0xff).toByte()
        }
        return bytes
    }

    @JvmStatic
    @JvmName("lookup")
    fun decryptString(key: String, encryptedHexString: String, iv: String): String {
        // hexToBytes runs outside decryptAes's try, so bad hex in the data throws instead of
        // giving the empty string.
        return decryptHexToBytes(key, encryptedHexString, iv)?.let { String(it) } ?: ""
    }

    @JvmStatic
    @JvmName("encrypt")
    fun encryptString(
        key: String,
        string: String,
        iv: String
    ): String = encryptAesToHex(key, string.toByteArray(), iv) ?: ""

    @JvmStatic
    @JvmName("fromIntArray")
    fun intsToHex(bytes: IntArray): String = buildString {
        for (i in bytes) {
            // Masking keeps one byte per value, so 256 prints "00" and -1 prints "ff".
            val digit = String.format("%02x", i and 0xff)
            append(digit)
        }
    }


    @JvmStatic
    @JvmName("fold")
    fun xorHalves(data: IntArray, result: IntArray): IntArray {
        // data needs at least halfLength plus result.size entries; data [1,2,3,4] with a two-slot
        // result gives [1 xor 3, 2 xor 4], which is [2, 6].
        val halfLength = data.size / 2
        for (i in result.indices) {
            result[i] = data[i] xor data[halfLength + i]
        }
        return result
    }

    @JvmStatic
    @JvmName("getDummyCharTable")
    fun hexDigits(): CharArray = HEX_DIGITS.copyOf()

    @JvmStatic
    @JvmName("toIntArray")
    fun hexToIntArray(hex: String): IntArray {
        var evenSize = hex
        if (evenSize.length % 2 != 0) {
            // "abc" becomes "0abc", giving [10, 188].
            evenSize = "0$evenSize"
        }
        val byteLength = evenSize.length / 2
        val bytes = IntArray(byteLength)
        var stringIndex = 0
        for (i in 0 until byteLength) {
            val hex = evenSize.substring(stringIndex, stringIndex + 2)
            bytes[i] = hex.toInt(16)
            stringIndex += 2
        }
        return bytes
    }

    fun sha256(text: String): ByteArray? = try {
        MessageDigest.getInstance("SHA-256").run {
            reset()
            digest(text.toByteArray())
        }
    } catch (e: NoSuchAlgorithmException) {
        Log.w("failed.", e)
        null
    }

    fun ByteArray.encodeToHexChars(): CharArray {
        val chars = CharArray(size shl 1)
        var k = 0
        for (j in indices) {
            // The byte is sign-extended, but both masks keep only its low eight bits: -91 gives
            // 'a' and '5'.
            val v = get(j).toInt()
            chars[k++] = HEX_DIGITS[(v and 0xF0) ushr 4]
            chars[k++] = HEX_DIGITS[v and 0x0F]
        }
        return chars
    }

    fun encryptAes(
        key: String,
        data: ByteArray,
        iv: String
    ): ByteArray? = try {
        // Any exception, including an odd-length key or IV, is caught below and logged, so the
        // result is null.
        val bKey = hexToBytes(key)
        val bIv = hexToBytes(iv)

        val ivParamSpec = IvParameterSpec(bIv)
        val keySpec = SecretKeySpec(bKey, "AES")
        Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(Cipher.ENCRYPT_MODE, keySpec, ivParamSpec)
            doFinal(data)
        }
    } catch (e: Exception) {
        Log.w("failed.", e)
        null
    }

    fun decryptHexToBytes(
        key: String,
        data: String,
        iv: String
    ): ByteArray? = decryptAes(key, hexToBytes(data), iv)

    fun decryptAes(
        key: String,
        data: ByteArray,
        iv: String
    ): ByteArray? = try {
        val bKey = hexToBytes(key)
        val bIv = hexToBytes(iv)

        val ivParamSpec = IvParameterSpec(bIv)
        val keySpec = SecretKeySpec(bKey, "AES")
        Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(Cipher.DECRYPT_MODE, keySpec, ivParamSpec)
            doFinal(data)
        }
    } catch (e: Exception) {
        Log.w("failed.", e)
        null
    }

    fun Char.hexDigitValue(index: Int): Int =
        this.digitToIntOrNull(16) ?: throw IllegalArgumentException("Illegal hexadecimal character $this at index $index")

    @JvmField
    val HEX_DIGITS = "0123456789abcdef".toCharArray()
}
