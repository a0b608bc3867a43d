/*
 * Prints, rather than asserts, how a caller uses the library. First it runs selectResolution for
 * four YUV sizes against a size table. Then it starts RunTaskLambda and TimeoutLambda on a bare
 * scope and waits on a latch for a completion. Finally it prints ResultType's entries.
 */
package unnamed

import android.util.Size
import com.renlalia.speech_to_text.ResultType
import org.junit.Test
import java.util.concurrent.CountDownLatch

/** What the library's caller writes. Run: mvn -B -q test -Dtest=LibraryExample */
class LibraryExample {
    @Test
    fun run() {
        val yuv = 35
        val sizes = SizeDefinition(
            Size(640, 480), Size(1920, 1080), Size(3840, 2160),
            mapOf(yuv to Size(4000, 3000)), emptyMap(), emptyMap(), emptyMap(),
        )
        // The sizes run from exactly the VGA entry to one above the 4000x3000 entry.
        for (size in listOf(Size(640, 480), Size(1280, 720), Size(4000, 3000), Size(8000, 6000))) {
            val config = StreamConfigProvider.selectResolution(
                yuv, size, sizes, 0, SizeSource.CAPTURE_SESSION_TABLES, StreamConfig.DEFAULT_OPTION,
            )
            println("selectResolution($size) -> $config")
        }

        val scope = object : CoroutineScopeHandle {}
        val finished = CountDownLatch(1)
        // One completion object serves both lambdas.
        val completion = object : CoroutineContinuation<Any?> {
            override fun resumeWith(result: Any?) {
                println("TimeoutLambda(2) completed with $result")
                finished.countDown()
            }
        }
        val task = RunTaskLambda({ println("task ran") }, null, 0)
        println("RunTaskLambda returned ${task.invoke(scope, completion)}")
        println("TimeoutLambda(2) returned ${TimeoutLambda(2, null, 2).invoke(scope, completion)}")
        finished.await()

        println("ResultType entries: ${ResultType.getEntries()}")
    }
}
