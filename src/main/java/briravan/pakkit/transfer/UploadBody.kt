package briravan.pakkit.transfer

import java.io.EOFException
import java.io.InputStream

/**
 * The request body of an upload: yields exactly [expected] bytes of [input], reports the running
 * count to [progress] after each read, and fails when the connection ends before all have come.
 */
class UploadBody(
    private val input: InputStream,
    private val expected: Long,
    private val progress: (Long) -> Unit,
) : InputStream() {
    private var count = 0L

    override fun read(): Int {
        val one = ByteArray(1)
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (count >= expected) return -1
        if (length == 0) return 0
        val n = input.read(buffer, offset, minOf(length.toLong(), expected - count).toInt())
        if (n < 0) throw EOFException("The upload ended after $count of $expected bytes")
        count += n
        progress(count)
        return n
    }
}
