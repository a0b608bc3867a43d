package com.pelladex.finance

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start: launches MainActivity as Android does and prints the channels its engine registered. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity started; channels registered:")
        activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers.keys.forEach { println("  $it") }
    }
}
