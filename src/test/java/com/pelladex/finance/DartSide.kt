package com.pelladex.finance

import android.content.res.AssetFileDescriptor
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSoundPool
import java.util.concurrent.ConcurrentHashMap

const val VOICE = "com.pelladex.finance.vela/voice_audio"
const val DEEP_LINK = "com.pelladex.finance.vela/deep_link"
const val WIDGET = "vela/widget"
const val APK = "vela/apk_installer"
val NOT_IMPLEMENTED = Any()

/** Plays the Dart side of a launched MainActivity through the Flutter stand-in's messenger. */
class DartSide(val activity: MainActivity) {
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    val events = ArrayList<Map<*, *>>()

    /** Sends a method call and waits, running the main looper, for the reply. */
    fun call(channel: String, method: String, vararg args: Pair<String, Any?>): Any? {
        var reply: Any? = this
        messenger.invokeMethod(channel, method, mapOf(*args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
            override fun notImplemented() { reply = NOT_IMPLEMENTED }
        })
        val end = System.currentTimeMillis() + 5000
        while (reply === this && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return reply
    }

    fun listen() = messenger.listen(DEEP_LINK, null, object : EventChannel.EventSink {
        override fun success(event: Any?) { events.add(event as Map<*, *>) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun endOfStream() {}
    })

    companion object {
        fun launch() = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }
}

/**
 * Simulates SoundPool's load from a descriptor, which Robolectric leaves unsimulated (it returns 0).
 * As on a device, a sample is ready only once the load callback has run on the main looper, a file
 * that isn't RIFF audio fails to load, and play answers 0 for a sample that isn't ready.
 */
@Implements(SoundPool::class)
class LoadingSoundPool : ShadowSoundPool() {
    @RealObject private lateinit var pool: SoundPool
    private var listener: SoundPool.OnLoadCompleteListener? = null
    private val ready = ConcurrentHashMap.newKeySet<Int>()

    @Implementation
    override fun setOnLoadCompleteListener(listener: SoundPool.OnLoadCompleteListener?) { this.listener = listener }

    @Implementation
    protected fun load(afd: AssetFileDescriptor, priority: Int): Int {
        val id = ++loads
        val audio = String(afd.createInputStream().readNBytes(4)) == "RIFF"
        Handler(Looper.getMainLooper()).post {
            if (audio) ready.add(id)
            listener?.onLoadComplete(pool, id, if (audio) 0 else 1)
        }
        return id
    }

    @Implementation
    override fun _play(soundID: Int, left: Float, right: Float, priority: Int, loop: Int, rate: Float) =
        if (soundID in ready) super._play(soundID, left, right, priority, loop, rate) else 0

    companion object {
        var loads = 0
    }
}
