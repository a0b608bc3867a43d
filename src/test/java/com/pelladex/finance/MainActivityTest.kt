/*
 * Launches MainActivity under Robolectric and plays its Dart side through DartSide, checking which
 * channels it registers, the deep-link events it sends, and how its widget, install-source and
 * APK-installer methods answer. Each test launches its own activity and changes platform state
 * through Robolectric shadows between calls. DartSide.call returns the error code or
 * NOT_IMPLEMENTED in place of a value, so one assertEquals covers every kind of reply.
 */
package com.pelladex.finance

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An ACTION_VIEW intent carrying uri, the shape in which a deep link reaches the activity.
     */
    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    @Test
    fun startGoesEdgeToEdgeAndRegistersTheFiveChannels() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // False means the window does not fit its content inside the system bars, so the content
        // is drawn edge to edge.
        assertFalse(activity.window.decorFitsSystemWindows())
        // The key sets must be equal, so exactly these five channels are registered and no others;
        // the install-source channel has no constant.
        assertEquals(
            setOf(VOICE, DEEP_LINK, "vela/install_source", WIDGET, APK),
            activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers.keys,
        )
    }

    @Test
    fun listeningSendsTheLaunchLinkAsInitial() {
        // The launch intent carries the link, and listening only after launch still delivers it,
        // marked initial; the intent sets no MIME type, so type is the empty string.
        val dart = DartSide(Robolectric.buildActivity(MainActivity::class.java, link("vela://payment/42")).setup().get())
        dart.listen()
        val expected = mapOf(
            "uri" to "vela://payment/42", "scheme" to "vela", "host" to "payment", "path" to "/42",
            "action" to Intent.ACTION_VIEW, "initial" to true, "type" to "",
        )
        // A one-element list, so the launch link is sent exactly once.
        assertEquals(listOf(expected), dart.events)
    }

    @Test
    fun newIntentLinkIsKeptWithoutListenerAndSentLiveToOne() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = DartSide(controller.get())
        // This link arrives before anyone listens; it is kept and delivered when listen is called.
        controller.newIntent(link("vela://payment/7"))
        dart.listen()
        assertEquals("vela://payment/7", dart.events.single()["uri"])
        // With a listener attached, the next link becomes the second event and is not marked
        // initial.
        controller.newIntent(link("vela://payment/8"))
        assertEquals("vela://payment/8", dart.events[1]["uri"])
        assertEquals(false, dart.events[1]["initial"])
    }

    @Test
    fun installSourceIsTheInstallerOrEmpty() {
        val dart = DartSide.launch()
        // With no installer recorded the answer is the empty string; after the shadow records
        // "store" as installer, the answer is that name.
        assertEquals("", dart.call("vela/install_source", "getInstallSource"))
        shadowOf(dart.activity.packageManager).setInstallSourceInfo(dart.activity.packageName, "store", "store")
        assertEquals("store", dart.call("vela/install_source", "getInstallSource"))
    }

    @Test
    fun pinSupportIsTheLaunchersAnswer() {
        val dart = DartSide.launch()
        assertEquals(false, dart.call(WIDGET, "isRequestPinWidgetSupported"))
        shadowOf(AppWidgetManager.getInstance(dart.activity)).setRequestPinAppWidgetSupported(true)
        assertEquals(true, dart.call(WIDGET, "isRequestPinWidgetSupported"))
    }

    @Test
    fun widgetIsPinnedOnceItsProviderHasAnInstance() {
        val dart = DartSide.launch()
        // "main" matches VelaPaymentWidget: once an instance of it exists only "main" answers
        // true, while "minimal" and the unknown "other" stay false.
        assertEquals(false, dart.call(WIDGET, "isWidgetPinned", "provider" to "main"))
        shadowOf(AppWidgetManager.getInstance(dart.activity)).createWidget(VelaPaymentWidget::class.java, R.layout.vela_payment_widget)
        assertEquals(true, dart.call(WIDGET, "isWidgetPinned", "provider" to "main"))
        assertEquals(false, dart.call(WIDGET, "isWidgetPinned", "provider" to "minimal"))
        assertEquals(false, dart.call(WIDGET, "isWidgetPinned", "provider" to "other"))
    }

    @Test
    fun requestPinWidgetNeedsSupportAnInstalledProviderAndNoInstance() {
        val dart = DartSide.launch()
        val widgets = shadowOf(AppWidgetManager.getInstance(dart.activity))
        // Only VelaPaymentWidgetStatic, the "minimal" provider, is installed. Traced: minimal
        // without pin support is false; with support, "main" is false and "minimal" is true; once
        // a minimal instance exists it is false again.
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(dart.activity, VelaPaymentWidgetStatic::class.java) }
        widgets.addInstalledProvider(info)
        assertEquals(false, dart.call(WIDGET, "requestPinWidget", "provider" to "minimal"))
        widgets.setRequestPinAppWidgetSupported(true)
        assertEquals(false, dart.call(WIDGET, "requestPinWidget", "provider" to "main"))
        assertEquals(true, dart.call(WIDGET, "requestPinWidget", "provider" to "minimal"))
        widgets.createWidget(VelaPaymentWidgetStatic::class.java, R.layout.vela_payment_widget_minimal)
        assertEquals(false, dart.call(WIDGET, "requestPinWidget", "provider" to "minimal"))
    }

    @Test
    fun canInstallPackagesIsThePermission() {
        val dart = DartSide.launch()
        assertEquals(false, dart.call(APK, "canInstallPackages"))
        shadowOf(dart.activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, dart.call(APK, "canInstallPackages"))
    }

    @Test
    fun arm64IsAnySupportedAbi() {
        val dart = DartSide.launch()
        // arm64-v8a is second in the list and the answer is still true, so any position counts.
        ShadowBuild.setSupportedAbis(arrayOf("x86_64", "arm64-v8a"))
        assertEquals(true, dart.call(APK, "isArm64Device"))
        ShadowBuild.setSupportedAbis(arrayOf("x86_64", "x86"))
        assertEquals(false, dart.call(APK, "isArm64Device"))
    }

    @Test
    fun openInstallPermissionSettingsStartsTheScreenForThisPackage() {
        val dart = DartSide.launch()
        // The method answers true and starts the unknown-sources settings screen with a package:
        // URI of this app.
        assertEquals(true, dart.call(APK, "openInstallPermissionSettings"))
        val started = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        assertEquals("package:com.pelladex.finance", started.dataString)
    }

    @Test
    fun installApkViewsAFileUnderTheProviderPaths() {
        val dart = DartSide.launch()
        // A file under cacheDir maps to a content URI of the fileprovider authority with the cache
        // path segment, and the intent grants read access to it.
        val apk = File(dart.activity.cacheDir, "update.apk").apply { writeText("apk") }
        assertEquals(true, dart.call(APK, "installApk", "path" to apk.path))
        val started = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("content://com.pelladex.finance.fileprovider/cache/update.apk", started.dataString)
        assertEquals("application/vnd.android.package-archive", started.type)
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun installApkOfBlankMissingOrOutsideFileAnswersFalse() {
        val dart = DartSide.launch()
        // filesDir's parent is the app's data directory, which lies outside the provider paths;
        // the loop covers a blank path, a missing file and this outside file.
        val outside = File(dart.activity.filesDir.parentFile, "outside.apk").apply { writeText("apk") }
        for (path in listOf("", File(dart.activity.cacheDir, "none.apk").path, outside.path)) {
            assertEquals(false, dart.call(APK, "installApk", "path" to path))
        }
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        val dart = DartSide.launch()
        // DEEP_LINK is left out because DartSide listens to it as an event stream and never calls
        // it.
        for (channel in listOf(VOICE, "vela/install_source", WIDGET, APK)) {
            assertEquals(NOT_IMPLEMENTED, dart.call(channel, "noSuchMethod"))
        }
    }
}
