/*
 * Groups checks used on APKs: id format, ABI compatibility, and a single pass that copies, counts
 * and hashes a stream.
 */
package briravan.pakkit.apk

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

object ApkRules {
    /**
     * Accepts only lowercase hex in 8-4-4-4-12 groups, so uppercase letters fail.
     */
    fun validId(id: String) = Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}").matches(id)

    // A package without native libraries runs on any ABI.
    fun compatibleAbis(packageAbis: Set<String>, deviceAbis: Set<String>) =
        packageAbis.isEmpty() || packageAbis.any(deviceAbis::contains)

    /**
     * Reads the stream to its end, feeding each chunk to the SHA-256 digest and, if given, to
     * output; returns the byte count with the lowercase hex digest.
     */
    fun copyAndHash(input: InputStream, output: OutputStream? = null): Pair<Long, String> {
        val digest = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        var size = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            if (n == 0) continue
            size += n
            digest.update(buf, 0, n)
            output?.write(buf, 0, n)
        }
        if (size <= 0) throw UserMessage("This file is empty. Choose another APK.")
        // %02x gives each byte two hex digits, for example -1 becomes ff, so the 32-byte digest
        // yields 64 characters.
        return size to digest.digest().joinToString("") { "%02x".format(it) }
    }
}
