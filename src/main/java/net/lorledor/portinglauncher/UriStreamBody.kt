package net.lorledor.portinglauncher

import android.content.ContentResolver
import android.net.Uri
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * content:// Uri 를 그대로 스트리밍하는 OkHttp RequestBody.
 * 길이는 호출부가 미리 넘기며, 실제로 읽은 크기가 다르면 실패한다.
 * onBytes 는 청크마다 방금 보낸 바이트 수를 받는다.
 */
class UriStreamBody(
    private val resolver: ContentResolver,
    private val uri: Uri,
    private val type: MediaType?,
    private val length: Long,
    private val onBytes: (Long) -> Unit,
) : RequestBody() {
    override fun contentType() = type
    override fun contentLength() = length
    override fun writeTo(sink: BufferedSink) {
        val input = resolver.openInputStream(uri) ?: throw IOException("파일을 열 수 없어요")
        input.use { ins ->
            val buf = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val r = ins.read(buf)
                if (r < 0) break
                sink.write(buf, 0, r)
                total += r
                // Called once per chunk with at most 64 KiB, and the calls sum to total.
                onBytes(r.toLong())
            }
            // contentLength already declared length, so a stream that ends short or long fails
            // after its bytes were written.
            if (total != length) throw IOException("파일 크기가 바뀌었어요")
        }
    }
}
