/*
 * Bridges a Flutter UI to Android services over one event channel and four method channels, all
 * registered in configureFlutterEngine: deep-link delivery, install-source lookup, home-screen
 * widget pinning, APK installation and voice-related audio. Deep links flow from the launch intent
 * or onNewIntent through dispatchDeepLink to the event sink, or wait in a single pending slot
 * until Dart subscribes. Asset sounds go through one lazily built SoundPool. Its ids are cached
 * per asset path, and a per-id load latch holds each play until loading finishes. Mute and unmute
 * keep a snapshot of the target streams' volumes in memory and in SharedPreferences, and onStop
 * and onDestroy restore from it even when Dart never calls unmute.
 */
package com.pelladex.finance

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class MainActivity : FlutterFragmentActivity() {

    private val channelName = "com.pelladex.finance.vela/voice_audio"
    private val deepLinkChannelName = "com.pelladex.finance.vela/deep_link"
    private val installSourceChannelName = "vela/install_source"
    private val widgetChannelName = "vela/widget"
    private val apkInstallerChannelName = "vela/apk_installer"
    private var soundPool: SoundPool? = null
    /**
     * Maps an asset path, as Dart passed it, to the SoundPool sound id returned by load. A path
     * with and without the "assets/" prefix gets separate entries even though both open the same
     * file.
     */
    private val loadedSounds = ConcurrentHashMap<String, Int>()
    /** Counted down by SoundPool's load callback, so that a play waits until its sample is ready. */
    private val soundLoads = ConcurrentHashMap<Int, CountDownLatch>()
    /**
     * Worker threads use this to post MethodChannel results back to the main thread, where Flutter
     * expects replies to be delivered.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun appWidgetManager(): AppWidgetManager? =
        applicationContext.getSystemService(AppWidgetManager::class.java)

    /**
     * Returns false at the first failed gate: pinning unsupported, a widget of this provider
     * already placed, an unknown provider name, or the provider not listed among installed
     * providers. Only after all of these pass does it return the launcher's answer from
     * requestPinAppWidget.
     */
    private fun requestPinWidget(provider: String = "main"): Boolean {
        if (!isRequestPinWidgetSupported()) return false
        if (isWidgetPinned(provider)) {
            Log.w(WIDGET_TAG, "requestPinWidget: виджет уже закреплён")
            return false
        }
        return try {
            val manager = appWidgetManager() ?: return false
            val component = widgetComponent(provider) ?: run {
                Log.w(WIDGET_TAG, "requestPinWidget: неизвестный провайдер $provider")
                return false
            }
            // The component must appear in installedProviders before the pin request is sent. If
            // it does not, the elvis branch logs and yields false.
            manager.installedProviders
                .firstOrNull { it.provider == component }
                ?.let { manager.requestPinAppWidget(component, null, null) }
                ?: run {
                    Log.w(WIDGET_TAG, "requestPinWidget: провайдер виджета не найден")
                    false
                }
        } catch (t: Throwable) {
            Log.e(WIDGET_TAG, "requestPinWidget failed: ${t.message}")
            false
        }
    }

    private fun isRequestPinWidgetSupported(): Boolean {
        // Pin requests exist only from API 26, so older devices report unsupported without
        // querying the manager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            val manager = appWidgetManager() ?: return false
            manager.isRequestPinAppWidgetSupported
        } catch (t: Throwable) {
            Log.w(WIDGET_TAG, "isRequestPinWidgetSupported failed: ${t.message}")
            false
        }
    }

    /**
     * A provider counts as pinned when the system holds at least one widget id for its component.
     * Unknown provider names and any exception both yield false.
     */
    private fun isWidgetPinned(provider: String = "main"): Boolean {
        return try {
            val manager = appWidgetManager() ?: return false
            val component = widgetComponent(provider) ?: return false
            manager.getAppWidgetIds(component).isNotEmpty()
        } catch (t: Throwable) {
            Log.w(WIDGET_TAG, "isWidgetPinned failed: ${t.message}")
            false
        }
    }

    /**
     * Maps the provider names Dart may send to receiver classes. Any other string gives null,
     * which callers turn into false.
     */
    private fun widgetComponent(provider: String): ComponentName? = when (provider) {
        "main" -> ComponentName(this, VelaPaymentWidget::class.java)
        "minimal" -> ComponentName(this, VelaPaymentWidgetStatic::class.java)
        else -> null
    }

    /**
     * A single slot: a later link that arrives without a subscriber replaces an earlier one. It is
     * filled only for intents that carry a URI.
     */
    private var pendingDeepLinkArgs: Map<String, Any?>? = null
    /**
     * Non-null only between onListen and onCancel. dispatchDeepLink checks it to choose between
     * sending now and caching.
     */
    private var deepLinkSink: EventChannel.EventSink? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Builds the pool early, so the first sound request does not pay for construction. Later
        // calls return at once because the pool already exists.
        ensureSoundPool()

        Log.i(TAG, "configureFlutterEngine: канал '$channelName' готов, SoundPool=${soundPool != null}, target streams=${TARGET_STREAMS.contentToString()}")

        val deepLinkEvent = EventChannel(flutterEngine.dartExecutor.binaryMessenger, deepLinkChannelName)
        deepLinkEvent.setStreamHandler(object : EventChannel.StreamHandler {
            // A current intent that has data or is ACTION_VIEW is sent as the initial link, and
            // the method returns before the pending slot is examined. The pending args are sent
            // only when the current intent qualifies for neither.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                deepLinkSink = events
                Log.i(DEEP_TAG, "DeepLink onListen — подписчик=$events")
                // This reads the activity's intent, which onNewIntent replaces via setIntent, so a
                // subscriber arriving late sees the newest link.
                val current = intent
                if (current != null && (current.data != null || Intent.ACTION_VIEW == current.action)) {
                    Log.w(DEEP_TAG, "onListen: отдаю current intent data=${current.data}")
                    dispatchDeepLink(current, isInitial = true)
                    return
                }
                pendingDeepLinkArgs?.let {
                    Log.w(DEEP_TAG, "onListen: отдаю pendingDeepLinkArgs")
                    deepLinkSink?.success(it)
                    pendingDeepLinkArgs = null
                }
            }

            override fun onCancel(arguments: Any?) {
                Log.i(DEEP_TAG, "DeepLink onCancel")
                deepLinkSink = null
            }
        })

        val installSourceChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            installSourceChannelName,
        )
        // Replies with the installer package name, or an empty string when the system reports none
        // or the lookup throws.
        installSourceChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getInstallSource" -> {
                    val pkg = installingPackageName()
                    Log.i(TAG, "install source: $pkg")
                    result.success(pkg)
                }
                else -> result.notImplemented()
            }
        }

        val widgetChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            widgetChannelName,
        )
        // Both pin calls default the provider argument to "main" when Dart omits it. Results are
        // booleans from the helpers below, which never throw.
        widgetChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "requestPinWidget" -> result.success(
                    requestPinWidget(call.argument<String>("provider") ?: "main")
                )
                "isRequestPinWidgetSupported" -> result.success(isRequestPinWidgetSupported())
                "isWidgetPinned" -> result.success(
                    isWidgetPinned(call.argument<String>("provider") ?: "main")
                )
                else -> result.notImplemented()
            }
        }

        val apkInstallerChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            apkInstallerChannelName,
        )
        // installApk takes an absolute file path from Dart. openInstallPermissionSettings always
        // answers true, even if no settings screen could be opened.
        apkInstallerChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "canInstallPackages" -> result.success(canRequestPackageInstallsCompat())
                "isArm64Device" -> result.success(isArm64Device())
                "openInstallPermissionSettings" -> {
                    openInstallPermissionSettings()
                    result.success(true)
                }
                "installApk" -> {
                    val path = call.argument<String>("path")
                    result.success(installApk(path))
                }
                else -> result.notImplemented()
            }
        }

        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
        // The AudioManager is fetched on each call. If it is unavailable, every method on this
        // channel answers false, including unknown ones that would otherwise be notImplemented.
        channel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            val audio = applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (audio == null) {
                result.success(false)
                return@setMethodCallHandler
            }

            when (call.method) {
                "muteRecognition" -> {
                    val ok = muteRecognition(audio)
                    result.success(ok)
                }
                "unmuteRecognition" -> {
                    val ok = unmuteRecognition(audio)
                    result.success(ok)
                }
                "isCurrentlyMuted" -> {
                    // Reports the in-memory flag only. After the process restarts it reads false
                    // even if a snapshot is still on disk.
                    result.success(muted)
                }
                "playAssetSound" -> {
                    val asset = call.argument<String>("asset")
                    if (asset.isNullOrBlank()) {
                        result.success(false)
                    } else {
                        // The asset load can wait up to 5 s for the load latch, so it runs off the
                        // main thread. The reply is posted back through mainHandler.
                        Thread {
                            val ok = playFromAssets(asset)
                            mainHandler.post { result.success(ok) }
                        }.start()
                    }
                }
                "playAssetAndWait" -> {
                    val asset = call.argument<String>("asset")
                    if (asset.isNullOrBlank()) {
                        result.success(false)
                    } else {
                        // Once the sound plays, the Dart call completes only after its duration plus
                        // 100 ms have passed.
                        Thread {
                            val ok = playFromAssetsAndWait(asset)
                            mainHandler.post { result.success(ok) }
                        }.start()
                    }
                }
                "preloadAssetSound" -> {
                    val asset = call.argument<String>("asset")
                    if (asset.isNullOrBlank()) {
                        result.success(false)
                    } else {
                        // Preloading opens the asset file and calls SoundPool.load off the main
                        // thread. It replies once load has returned, without waiting for the
                        // load-complete callback.
                        Thread {
                            val ok = preloadFromAssets(asset)
                            mainHandler.post { result.success(ok) }
                        }.start()
                    }
                }
                "playClick" -> {
                    try {
                        // Uses the system key-click effect instead of the SoundPool. Any exception
                        // is answered as false rather than propagated.
                        audio.playSoundEffect(AudioManager.FX_KEY_CLICK)
                        result.success(true)
                    } catch (_: Throwable) {
                        result.success(false)
                    }
                }
                "dumpStreamState" -> {
                    val dump = dumpStreamState(audio)
                    result.success(dump)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Whichever arrives first, the load-complete listener or a player, creates the latch, and the
     * other reuses it. Once counted down, a latch stays open, so later plays of the same id do not
     * wait.
     */
    private fun loadLatch(soundId: Int) = soundLoads.getOrPut(soundId) { CountDownLatch(1) }

    /** Лениво создаёт SoundPool на два потока. */
    @Synchronized
    private fun ensureSoundPool() {
        // Called from the main thread and from worker threads. @Synchronized keeps two callers
        // from each building a pool and overwriting the other's.
        if (soundPool != null) return
        val attrs = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .build()
        soundPool = SoundPool.Builder()
            .setMaxStreams(2)
            .setAudioAttributes(attrs)
            .build()
        // The load status is ignored, so a failed load also releases waiters instead of keeping
        // them blocked for the full timeout.
        soundPool?.setOnLoadCompleteListener { _, soundId, _ -> loadLatch(soundId).countDown() }
    }

    /**
     * Загружает звук из Flutter assets в SoundPool (если ещё не загружен)
     * и проигрывает его.
     */
    private fun playFromAssets(assetPath: String): Boolean {
        return try {
            ensureSoundPool()
            val pool = soundPool ?: return false
            // The first call for a path opens the asset, loads it and caches the id. Later calls
            // reuse the id and go straight to the latch.
            var soundId = loadedSounds[assetPath]
            if (soundId == null) {
                val afd = openAssetFd(assetPath)
                if (afd == null) {
                    Log.w(TAG, "playFromAssets: AssetManager не нашёл '$assetPath'")
                    return false
                }
                soundId = pool.load(afd, 1)
                // The descriptor is closed right after load returns, whether or not the load
                // succeeded.
                afd.close()
                // SoundPool.load returns 0 on failure. That id is never cached, so the next call
                // retries the load.
                if (soundId == 0) {
                    Log.w(TAG, "playFromAssets: SoundPool.load(0) для '$assetPath'")
                    return false
                }
                loadedSounds[assetPath] = soundId
                Log.i(TAG, "playFromAssets: lazy-loaded $assetPath -> id=$soundId")
            }
            // Loading is asynchronous; a sample that failed to load, or is still loading after 5 s,
            // is refused below.
            loadLatch(soundId).await(5, TimeUnit.SECONDS)
            // Plays at full left and right volume with priority 1, no loop and normal rate. play
            // returns 0 when no stream was started, which becomes false.
            val streamId = pool.play(soundId, 1f, 1f, 1, 0, 1f)
            Log.i(TAG, "playFromAssets: play $assetPath soundId=$soundId streamId=$streamId")
            streamId != 0
        } catch (t: Throwable) {
            Log.e(TAG, "playFromAssets($assetPath) failed: ${t.message}")
            false
        }
    }

    private fun openAssetFd(assetPath: String): android.content.res.AssetFileDescriptor? {
        return try {
            // Добавляем префикс `assets/`, если вызывающий его не передал.
            val flutterAssetPath = if (assetPath.startsWith("assets/")) {
                assetPath
            } else {
                "assets/$assetPath"
            }
            // Flutter packs assets under its own directory inside the APK. The lookup key turns
            // the Flutter asset path into the name AssetManager.openFd understands.
            val key = io.flutter.FlutterInjector.instance()
                .flutterLoader()
                .getLookupKeyForAsset(flutterAssetPath)
            Log.i(TAG, "openAssetFd: asset=$assetPath normalized=$flutterAssetPath → key=$key")
            // openFd throws if the asset is missing or cannot be opened as a file descriptor. The
            // catch turns that into null, which callers report as false.
            applicationContext.assets.openFd(key)
        } catch (t: Throwable) {
            Log.w(TAG, "openAssetFd: asset=$assetPath failed: ${t.javaClass.simpleName} ${t.message}")
            null
        }
    }

    /**
     * Проигрывает ассет через SoundPool и блокирует вызывающий поток
     * на длительность звука плюс 100 мс.
     */
    private fun playFromAssetsAndWait(assetPath: String): Boolean {
        return try {
            ensureSoundPool()
            val pool = soundPool ?: return false

            // Длительность берём из метаданных файла; по умолчанию 800 мс.
            val afd = openAssetFd(assetPath)
            // The fallback is used when the asset cannot be opened, the retriever throws, or the
            // duration is missing, unparsable or not positive. Example: a file reporting "1200"
            // makes the thread sleep 1300 ms; one reporting "0" sleeps 900 ms.
            var durationMs = 800L
            if (afd != null) {
                try {
                    val mmr = android.media.MediaMetadataRetriever()
                    try {
                        mmr.setDataSource(afd.fileDescriptor)
                        val raw = mmr.extractMetadata(
                            android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
                        )
                        raw?.toLongOrNull()?.takeIf { it > 0 }?.let { durationMs = it }
                    } catch (t: Throwable) {
                        Log.w(TAG, "playFromAssetsAndWait: retriever failed for $assetPath, fallback 800ms: ${t.message}")
                    } finally {
                        // The retriever and the descriptor are released in nested finally blocks,
                        // so both are closed even when reading metadata fails.
                        try { mmr.release() } catch (_: Throwable) {}
                    }
                } finally {
                    try { afd.close() } catch (_: Throwable) {}
                }
            }

            var soundId = loadedSounds[assetPath]
            if (soundId == null) {
                // A second descriptor is opened because the first was closed after reading
                // metadata. This happens only when the asset has no cached sound id.
                val afd2 = openAssetFd(assetPath) ?: return false
                soundId = pool.load(afd2, 1)
                afd2.close()
                if (soundId == 0) {
                    Log.w(TAG, "playFromAssetsAndWait: SoundPool.load(0) для '$assetPath'")
                    return false
                }
                loadedSounds[assetPath] = soundId
                Log.i(TAG, "playFromAssetsAndWait: lazy-loaded $assetPath -> id=$soundId duration=${durationMs}ms")
            }

            loadLatch(soundId).await(5, TimeUnit.SECONDS)
            val streamId = pool.play(soundId, 1f, 1f, 1, 0, 1f)
            Log.i(TAG, "playFromAssetsAndWait: play $assetPath soundId=$soundId streamId=$streamId duration=${durationMs}ms")
            // A failed play returns at once without sleeping, so Dart gets false quickly.
            if (streamId == 0) return false
            try {
                // Blocks only the worker thread started by the channel handler. An interrupt cuts
                // the wait short but still reports true.
                Thread.sleep(durationMs + 100L)
            } catch (_: InterruptedException) {}
            true
        } catch (t: Throwable) {
            Log.e(TAG, "playFromAssetsAndWait($assetPath) failed: ${t.message}")
            false
        }
    }

    private fun preloadFromAssets(assetPath: String): Boolean {
        return try {
            ensureSoundPool()
            val pool = soundPool ?: return false
            // Returns true for a cached path without checking whether its load finished. A later
            // play still waits on that id's latch.
            if (loadedSounds.containsKey(assetPath)) return true
            val afd = openAssetFd(assetPath)
            if (afd == null) {
                Log.w(TAG, "preloadFromAssets: AssetManager не нашёл '$assetPath'")
                return false
            }
            val soundId = pool.load(afd, 1)
            afd.close()
            if (soundId == 0) {
                Log.w(TAG, "preloadFromAssets: SoundPool.load(0) для '$assetPath'")
                return false
            }
            loadedSounds[assetPath] = soundId
            Log.i(TAG, "preloadFromAssets: ok $assetPath -> id=$soundId")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "preloadFromAssets($assetPath) failed: ${t.message}")
            false
        }
    }

    /**
     * Volume per stream type, captured at the last mute. It is null when not muted, and after
     * unmute, restoreVolumes or a restart.
     */
    private var savedVolumes: HashMap<Int, Int>? = null
    /**
     * In-memory only. onStop uses it to decide on emergency restoring, and isCurrentlyMuted
     * reports it.
     */
    private var muted = false

    /**
     * Снимок громкостей стримов перед mute сохраняется в SharedPreferences.
     * При unmute сначала берём in-memory `savedVolumes`; если их нет,
     * восстанавливаем с диска.
     */
    private fun saveMuteStateToDisk(snapshot: HashMap<Int, Int>) {
        try {
            val prefs = applicationContext.getSharedPreferences(VELA_MUTE_PREFS, Context.MODE_PRIVATE)
            // clear() first, so streams from an older snapshot cannot survive. Example: {2→5, 5→3}
            // is stored as count=2, k_2=5 and k_5=3.
            val ed = prefs.edit().clear()
            ed.putInt("count", snapshot.size)
            for ((s, v) in snapshot) ed.putInt("k_$s", v)
            // apply() writes asynchronously, so a process killed right after mute may not find the
            // snapshot on disk.
            ed.apply()
        } catch (t: Throwable) {
            Log.w(TAG, "saveMuteStateToDisk: ${t.message}")
        }
    }

    private fun readMuteStateFromDisk(): Map<Int, Int> {
        return try {
            val prefs = applicationContext.getSharedPreferences(VELA_MUTE_PREFS, Context.MODE_PRIVATE)
            val count = prefs.getInt("count", 0)
            // A zero or absent count means there is no snapshot. The count entry itself lacks the
            // "k_" prefix, so the loop never treats it as a stream.
            if (count == 0) return emptyMap()
            val map = HashMap<Int, Int>()
            for ((key, v) in prefs.all) {
                if (key.startsWith("k_") && v is Int) {
                    // Keys whose suffix is not an integer are skipped. Any failure reading
                    // preferences yields an empty map.
                    key.removePrefix("k_").toIntOrNull()?.let { map[it] = v }
                }
            }
            map
        } catch (_: Throwable) {
            emptyMap()
        }
    }

    private fun clearMuteStateFromDisk() {
        try {
            applicationContext.getSharedPreferences(VELA_MUTE_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        } catch (_: Throwable) {}
    }

    private fun muteRecognition(audio: AudioManager): Boolean {
        return try {
            val snapshot = HashMap<Int, Int>()
            // While still muted, the volumes saved by the earlier mute are kept, as a muted stream
            // reads 0.
            val prior = savedVolumes ?: readMuteStateFromDisk()
            val log = StringBuilder()
            for (s in TARGET_STREAMS) {
                val max = audio.getStreamMaxVolume(s)
                // Streams whose maximum volume is 0 are skipped, so they are neither muted nor
                // snapshotted and unmute does not set their volume.
                if (max <= 0) {
                    log.append("stream=$s(max=0) SKIP ")
                    continue
                }
                val cur = audio.getStreamVolume(s)
                // Example: ring at 5 on the first mute is stored as 5. On a second mute while
                // still muted the ring reads 0, but the prior 5 is kept.
                snapshot[s] = prior[s] ?: cur
                try {
                    audio.setStreamMute(s, true)
                    log.append("stream=$s saved=$cur/setMute=true ")
                } catch (t: Throwable) {
                    Log.w(TAG, "mute stream=$s: setStreamMute failed → setStreamVolume(0): ${t.message}")
                    // If muting throws, the volume is forced to 0 instead. The snapshot already
                    // holds the earlier level, so unmute can still restore it.
                    audio.setStreamVolume(s, 0, 0)
                    log.append("stream=$s saved=$cur/setVol=0(fallback) ")
                }
            }
            // Snapshot, disk copy and flag are written only after every stream has been handled.
            // An exception earlier in the loop leaves all three unchanged and returns false.
            savedVolumes = snapshot
            saveMuteStateToDisk(snapshot)
            muted = true
            Log.i(TAG, "muteRecognition: $log (muted=${snapshot.size} via setStreamMute+disk)")
            Log.i(TAG, "muteRecognition: громкости сохранены на диск + в память")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "muteRecognition failed: ${t.message}")
            false
        }
    }

    private fun unmuteRecognition(audio: AudioManager): Boolean {
        return try {
            val src = savedVolumes
            val disk = readMuteStateFromDisk()
            // Memory wins whenever it holds any entries. Disk is used only when memory is null or
            // empty and disk is not; otherwise the source may be empty, and only the mute flags
            // are lifted.
            val source = when {
                src.isNullOrEmpty() && disk.isNotEmpty() -> {
                    Log.w(TAG, "unmuteRecognition: in-memory lost, восстанавливаю с диска (${disk.size} стримов)")
                    disk
                }
                else -> src ?: emptyMap<Int, Int>()
            }
            val log = StringBuilder()
            var ops = 0
            // Сначала снимаем setStreamMute со всех стримов, затем возвращаем громкости.
            for (s in TARGET_STREAMS) {
                try {
                    audio.setStreamMute(s, false)
                    ops++
                } catch (_: Throwable) {}
            }
            // Volumes are set after the mute flags are cleared. Example: with six streams unmuted
            // and two saved volumes restored, ops is 8.
            for ((s, v) in source) {
                try {
                    audio.setStreamVolume(s, v, 0)
                    log.append("stream=$s→$v ")
                    ops++
                } catch (t: Throwable) {
                    Log.w(TAG, "unmute stream=$s → $v failed: ${t.message}")
                }
            }
            // Both copies of the snapshot are dropped even if some volume calls failed, so a later
            // mute takes fresh readings.
            savedVolumes = null
            clearMuteStateFromDisk()
            muted = false
            Log.i(TAG, "unmuteRecognition: восстановлено $ops операций (snap=${source.size}): $log")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "unmuteRecognition failed: ${t.message}")
            false
        }
    }

    /**
     * Returns one entry per target stream keyed "stream_<type>" with its max, current and mute
     * state, plus the global audio mode, speakerphone, music-activity and microphone-mute flags.
     */
    private fun dumpStreamState(audio: AudioManager): Map<String, Any> {
        val out = HashMap<String, Any>()
        for (s in TARGET_STREAMS) {
            val max = audio.getStreamMaxVolume(s)
            val cur = audio.getStreamVolume(s)
            // This local shadows the class's muted field inside the loop, so here it reflects the
            // system's per-stream state rather than this activity's flag.
            val muted = audio.isStreamMute(s)
            out["stream_$s"] = mapOf("max" to max, "cur" to cur, "muted" to muted)
        }
        out["mode"] = audio.mode
        out["speakerphone"] = audio.isSpeakerphoneOn
        out["music_active"] = audio.isMusicActive
        out["microphone_mute"] = audio.isMicrophoneMute
        return out
    }

    companion object {
        private const val TAG = "VelaVoice"
        private const val DEEP_TAG = "VelaDeepLink"
        private const val WIDGET_TAG = "VelaWidget"
        /**
         * The stream types muted and restored around recognition and reported by dumpStreamState.
         * Media and voice-call streams are not in this list.
         */
        private val TARGET_STREAMS = intArrayOf(
            AudioManager.STREAM_NOTIFICATION,
            AudioManager.STREAM_ALARM,
            AudioManager.STREAM_DTMF,
            AudioManager.STREAM_SYSTEM,
            AudioManager.STREAM_RING,
            AudioManager.STREAM_ACCESSIBILITY,
        )
        /**
         * SharedPreferences file that holds the mute snapshot, read back when the in-memory copy
         * is gone.
         */
        private const val VELA_MUTE_PREFS = "vela_voice_mute_v1"
    }

    private fun canRequestPackageInstallsCompat(): Boolean {
        // Below API 26 there is no per-app install permission, so true is returned without any
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return try {
            packageManager.canRequestPackageInstalls()
        } catch (t: Throwable) {
            Log.w(TAG, "canRequestPackageInstalls failed: ${t.message}")
            false
        }
    }

    private fun openInstallPermissionSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            // Opens the unknown-sources toggle for this package. If that page cannot be started,
            // the general unknown-sources list is tried instead.
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName"),
            )
            // NEW_TASK is added to each settings intent, so the settings screen starts in its own
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (t: Throwable) {
            Log.w(TAG, "openInstallPermissionSettings failed: ${t.message}")
            try {
                val fallback = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(fallback)
            } catch (t2: Throwable) {
                Log.w(TAG, "openInstallPermissionSettings fallback failed: ${t2.message}")
            }
        }
    }

    private fun installApk(path: String?): Boolean {
        if (path.isNullOrBlank()) return false
        // Only existence is checked here. A file outside the paths configured for the FileProvider
        // makes getUriForFile throw, and the catch then returns false.
        val file = File(path)
        if (!file.exists()) {
            Log.w(TAG, "installApk: файла нет: $path")
            return false
        }
        return try {
            // The authority is the package name plus ".fileprovider", which has to match the
            // provider declared for this app.
            val uri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                file,
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The installer reads the APK through a content URI, so read permission is granted
                // with the intent. The result only says the installer was launched, not that
                // installation happened.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            true
        } catch (t: Throwable) {
            Log.w(TAG, "installApk failed: ${t.message}")
            false
        }
    }

    private fun isArm64Device(): Boolean {
        // SUPPORTED_ABIS is read inside a try, and a missing or empty list yields false.
        val abis: Array<String>? = try {
            Build.SUPPORTED_ABIS
        } catch (_: Throwable) {
            null
        }
        if (abis.isNullOrEmpty()) return false
        // True when any listed ABI starts with "arm64" or "aarch64".
        return abis.any { it.startsWith("arm64") || it.startsWith("aarch64") }
    }

    private fun installingPackageName(): String {
        return try {
            // On API 30 and later the install-source API is used. Older versions use the
            // deprecated call. A null installer becomes an empty string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(packageName)
            }.orEmpty()
        } catch (t: Throwable) {
            Log.w(TAG, "install source unavailable: ${t.message}")
            ""
        }
    }

    /**
     * Packs the intent into a flat map with empty strings for missing parts, so Dart never
     * receives null values. isInitial tells Dart whether the link came from the launch intent or
     * from onNewIntent.
     */
    private fun dispatchDeepLink(intent: Intent?, isInitial: Boolean) {
        if (intent == null) {
            Log.w(DEEP_TAG, "dispatchDeepLink: intent=null, skip")
            return
        }
        val uri = intent.data
        val actionStr = intent.action ?: ""
        val args: Map<String, Any?> = mapOf(
            "uri" to (uri?.toString() ?: ""),
            "scheme" to (uri?.scheme ?: ""),
            "host" to (uri?.host ?: ""),
            "path" to (uri?.path ?: ""),
            "action" to actionStr,
            "initial" to isInitial,
            "type" to (intent.type ?: ""),
        )
        Log.i(DEEP_TAG, "dispatchDeepLink: $args")
        val sink = deepLinkSink
        // With a subscriber the map is sent at once. Without one it is cached only when the intent
        // has a URI, so a link-less intent without a subscriber is dropped.
        if (sink != null) {
            sink.success(args)
        } else if (uri != null) {
            pendingDeepLinkArgs = args
            Log.w(DEEP_TAG, "dispatchDeepLink: нет подписчика, кэширую pendingDeepLinkArgs")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge: контент рисуется под системными панелями.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // setDecorFitsSystemWindows is called before super.onCreate, so the window is edge-to-edge
        // before the Flutter view is created.
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        try {
            // Volumes are put back before the pool is released, and any failure is swallowed so
            // teardown continues.
            restoreVolumes()
        } catch (_: Throwable) {
        }
        soundPool?.release()
        soundPool = null
        // Sound ids belong to the released pool, so the id and latch maps are emptied. A later
        // pool then loads every asset again instead of playing stale ids.
        loadedSounds.clear()
        soundLoads.clear()
        super.onDestroy()
    }

    /**
     * Same two-phase restore as unmuteRecognition: clear every target stream's mute, then set the
     * saved volumes from memory, or from disk when memory is null. It returns the number of calls
     * that succeeded and never throws.
     */
    private fun restoreVolumes(audio: AudioManager? = null): Int {
        val a = audio
            ?: (applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
            ?: return 0
        var ops = 0
        for (s in TARGET_STREAMS) {
            try {
                a.setStreamMute(s, false)
                ops++
            } catch (_: Throwable) {}
        }
        val src = savedVolumes ?: readMuteStateFromDisk()
        if (src.isNotEmpty()) {
            for ((s, v) in src) {
                try {
                    a.setStreamVolume(s, v, 0)
                    ops++
                } catch (_: Throwable) {}
            }
        }
        savedVolumes = null
        clearMuteStateFromDisk()
        muted = false
        return ops
    }

    override fun onStop() {
        super.onStop()
        // Если активность остановлена в заглушенном состоянии — сразу возвращаем громкости.
        if (muted) {
            val a = applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (a != null) {
                val n = restoreVolumes(a)
                Log.w(TAG, "onStop при muted → emergency unmute, восстановлено $n операций")
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent, so a subscriber attaching later through onListen
        // sees this link rather than the launch intent.
        setIntent(intent)
        Log.w(
            DEEP_TAG,
            "onNewIntent: action=${intent.action} data=${intent.data} component=${intent.component}",
        )
        // Links received while the activity is running are sent with initial=false.
        dispatchDeepLink(intent, isInitial = false)
    }
}
