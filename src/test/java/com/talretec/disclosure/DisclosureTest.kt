/*
 * Robolectric tests drive the app's detection paths. They launch the app through Start.launch and
 * read its results text, call RootDetectionService over the binder from onBind and wait for its
 * callback, and call MainActivity's debuggerCheck by reflection.
 */
package com.talretec.disclosure

import android.content.Intent
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DisclosureTest {
    @Test
    fun startShowsResultsScreen() {
        // With no extra packages installed, the results screen must still show the header lines
        // and the no-traces message.
        val text = Start.launch(emptyList())
        for (line in listOf(
            "Disclosure milltina (c) 2025 SampleDev", "App Version: 1.2.1 (milltina)",
            "Build Time: 1755053065535", "Device Model: ", "Android Version: 15",
            "Challenge Time: ", "No traces were found",
        )) assertTrue(text, line in text)
    }

    @Test
    fun nonIsolatedChecksReportEachRootManagerApp() {
        val text = Start.launch(listOf("com.topjohnwu.magisk", "org.lsposed.manager", "com.example.notes"))
        assertTrue(text, "com.topjohnwu.magisk" in text && "org.lsposed.manager" in text)
        assertFalse(text, "com.example.notes" in text)
        // Two of the three installed packages match, so the reported count is 2.
        assertTrue(text, "Found 2 detection loopholes" in text)
    }

    @Test
    fun isolatedChecksReportSuFile() {
        val su = File("/su/bin/su")
        // The test passes only if both the directories and the file are newly created.
        assertTrue(su.parentFile!!.mkdirs() && su.createNewFile())
        try {
            val binder = Robolectric.setupService(RootDetectionService::class.java).onBind(Intent())
            val reported = CompletableFuture<String>()
            IRootDetectionService.Stub.asInterface(binder).runDetection(object : IRootDetectionCallback.Stub() {
                override fun onResult(result: String) {
                    reported.complete(result)
                }
            })
            // The callback completes the future, so get blocks for at most 10 seconds waiting for
            // the service's result.
            assertEquals("su binary: /su/bin/su<br>", reported.get(10, TimeUnit.SECONDS))
        } finally {
            // This removes the whole /su tree even when the assertion fails.
            File("/su").deleteRecursively()
        }
    }

    @Test
    fun debuggerCheckReturnsWhenNotTraced() {
        // Calling get without setup returns the activity without running its lifecycle.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        // The test passes if the call returns without throwing.
        MainActivity::class.java.getDeclaredMethod("debuggerCheck").apply { isAccessible = true }.invoke(activity)
    }
}
