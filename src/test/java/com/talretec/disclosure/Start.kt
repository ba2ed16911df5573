package com.talretec.disclosure

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric is the Android host here, and this does the system's part for the app.
 * Run by the README's start command (`-Dpackages=a,b` installs those apps); its name keeps
 * `mvn test` from taking it for a test.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Blank entries are dropped, so an unset property or a trailing comma installs no app.
        println(launch(System.getProperty("packages", "").split(',').filter { it.isNotBlank() }))
    }

    companion object {
        /** Installs an app for each package name, launches MainActivity and returns the results screen's text. */
        fun launch(packages: List<String>): String {
            val app = RuntimeEnvironment.getApplication()
            for (name in packages) {
                shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                    packageName = name
                    applicationInfo = ApplicationInfo().apply {
                        packageName = name
                        sourceDir = "/data/app/$name/base.apk"
                    }
                })
            }
            val binder = Robolectric.setupService(RootDetectionService::class.java).onBind(Intent())
            // Hands this binder to any bindService call for the service, so the activity talks to
            // the instance set up above.
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, RootDetectionService::class.java), binder
            )
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val text = activity.findViewById<TextView>(R.id.sample_text)!!
            // Polls up to 1000 times, 10 ms apart (about ten seconds plus idle time), running
            // posted main-thread work each time.
            repeat(1000) {
                shadowOf(Looper.getMainLooper()).idle()
                // The results screen counts as finished once it contains "Challenge Time".
                if ("Challenge Time" in text.text) return text.text.toString()
                Thread.sleep(10)
            }
            error("No results screen: ${text.text}")
        }
    }
}
