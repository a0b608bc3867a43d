/*
 * Exercises the voice method channel, calling it through DartSide as the Dart side would. Muting
 * saves stream volumes in the vela_voice_mute_v1 preferences and mutes the target streams.
 * Unmuting, stopping or destroying the activity then restores those volumes, from memory or from
 * disk. The sound calls are checked against LoadingSoundPool, a shadow that counts loads, for
 * caching per asset path, for waiting, and for the answers given on blank or missing assets. A
 * last case reads the per-stream state dump.
 */
package com.pelladex.finance

import android.media.AudioManager
import android.media.AudioManager.STREAM_RING
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadingSoundPool::class])
class VoiceAudioTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(AudioManager::class.java)!!
    /**
     * These are the preferences the mute state is expected in: k_<stream> holds a saved volume and
     * count holds a number of entries. After a restore the file must be empty.
     */
    private val prefs = app.getSharedPreferences("vela_voice_mute_v1", 0)

    /** Mutes through [dart] with the ring volume at 5, then drops it to 0 as a muted stream would sound. */
    private fun mute(dart: DartSide) {
        // Mute must save 5. Dropping the volume to 0 afterwards means only writing the saved 5
        // back can pass assertRestored.
        audio.setStreamVolume(STREAM_RING, 5, 0)
        assertEquals(true, dart.call(VOICE, "muteRecognition"))
        audio.setStreamVolume(STREAM_RING, 0, 0)
    }

    private fun assertRestored() {
        assertFalse(audio.isStreamMute(STREAM_RING))
        assertEquals(5, audio.getStreamVolume(STREAM_RING))
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun muteRemembersVolumesAndMutesTargetStreams() {
        val dart = DartSide.launch()
        mute(dart)
        assertTrue(audio.isStreamMute(STREAM_RING))
        assertEquals(5, prefs.getInt("k_$STREAM_RING", -1))
        // One mute is expected to leave count at 6, not just the ring entry.
        assertEquals(6, prefs.getInt("count", 0))
        assertEquals(true, dart.call(VOICE, "isCurrentlyMuted"))
    }

    @Test
    fun unmuteRestoresSavedVolumes() {
        val dart = DartSide.launch()
        mute(dart)
        assertEquals(true, dart.call(VOICE, "unmuteRecognition"))
        assertRestored()
        assertEquals(false, dart.call(VOICE, "isCurrentlyMuted"))
    }

    @Test
    fun muteAgainBeforeUnmuteKeepsTheFirstVolumes() {
        val dart = DartSide.launch()
        mute(dart)
        // Muting again while already muted, even from a freshly launched DartSide, must keep the
        // saved 5. Saving the current 0 instead would make unmute restore 0.
        assertEquals(true, dart.call(VOICE, "muteRecognition"))
        val recreated = DartSide.launch()
        assertEquals(true, recreated.call(VOICE, "muteRecognition"))
        assertEquals(true, recreated.call(VOICE, "unmuteRecognition"))
        assertRestored()
    }

    @Test
    fun unmuteAfterRecreationRestoresFromDisk() {
        mute(DartSide.launch())
        // The unmuting DartSide is a new launch, so the volumes can come only from the preferences
        // file.
        assertEquals(true, DartSide.launch().call(VOICE, "unmuteRecognition"))
        assertRestored()
    }

    @Test
    fun onStopWhileMutedRestoresAtOnce() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        mute(DartSide(controller.get()))
        // No unmute call is made: pause and then stop, in Android's order, must restore on their
        // own.
        controller.pause().stop()
        assertRestored()
    }

    @Test
    fun onDestroyUnmutesAndRestores() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        mute(DartSide(controller.get()))
        controller.destroy()
        assertRestored()
    }

    @Test
    fun playAssetSoundLoadsOncePerPathAsGivenAndPlays() {
        val dart = DartSide.launch()
        val before = LoadingSoundPool.loads
        assertEquals(true, dart.call(VOICE, "playAssetSound", "asset" to "ping.wav"))
        assertEquals(true, dart.call(VOICE, "playAssetSound", "asset" to "ping.wav"))
        assertEquals(true, dart.call(VOICE, "playAssetSound", "asset" to "assets/ping.wav"))
        // "ping.wav" twice loads once, and "assets/ping.wav" loads again. Paths are cached as
        // given, not normalised, which gives before + 2.
        assertEquals(before + 2, LoadingSoundPool.loads)
    }

    @Test
    fun playAssetAndWaitWaitsTheFallbackDurationOnlyWhenTheSoundPlays() {
        val dart = DartSide.launch()
        fun millisToAnswer(asset: String, answer: Boolean): Long {
            val start = System.currentTimeMillis()
            assertEquals(answer, dart.call(VOICE, "playAssetAndWait", "asset" to asset))
            return System.currentTimeMillis() - start
        }
        // A sound that plays holds back the answer for at least 900 ms, while broken.mp3 fails and
        // answers false sooner.
        assertTrue(millisToAnswer("ping.wav", true) >= 900)
        assertTrue(millisToAnswer("broken.mp3", false) < 900)
    }

    @Test
    fun preloadLoadsWithoutPlayingAndCachedPathAnswersAtOnce() {
        val dart = DartSide.launch()
        val before = LoadingSoundPool.loads
        assertEquals(true, dart.call(VOICE, "preloadAssetSound", "asset" to "ping.wav"))
        assertEquals(true, dart.call(VOICE, "preloadAssetSound", "asset" to "ping.wav"))
        // The second preload hits the cache, so there is one load in all.
        assertEquals(before + 1, LoadingSoundPool.loads)
    }

    @Test
    fun blankOrMissingAssetAnswersFalse() {
        val dart = DartSide.launch()
        for (method in listOf("playAssetSound", "playAssetAndWait", "preloadAssetSound")) {
            // A path of one space counts as blank.
            assertEquals(false, dart.call(VOICE, method, "asset" to " "))
            assertEquals(false, dart.call(VOICE, method, "asset" to "missing.wav"))
        }
    }

    @Test
    fun playClickAnswersTrue() {
        assertEquals(true, DartSide.launch().call(VOICE, "playClick"))
    }

    @Test
    fun dumpStreamStateReportsEachTargetStream() {
        val dart = DartSide.launch()
        audio.setStreamVolume(STREAM_RING, 5, 0)
        val dump = dart.call(VOICE, "dumpStreamState") as Map<*, *>
        // Each stream entry maps max, cur and muted; the ring volume was set to 5 just above.
        assertEquals(mapOf("max" to 7, "cur" to 5, "muted" to false), dump["stream_$STREAM_RING"])
        // The dump has 10 keys in all, microphone_mute among them.
        assertEquals(10, dump.size)
        assertEquals(false, dump["microphone_mute"])
    }
}
