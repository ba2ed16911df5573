/*
 * Shows a status screen that runs two sets of native checks and reports their combined findings. A
 * worker thread runs the in-process checks while the activity binds RootDetectionService, whose
 * checks answer through a callback. Each path stores its result and sets its flag under the
 * activity's lock, and the screen is rewritten once both flags are set. While resumed, a
 * main-looper handler also triggers a native debugger check every two seconds.
 */
package com.talretec.disclosure

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.text.Html
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.talretec.disclosure.databinding.ActivityMainBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding

    private var detectionService: IRootDetectionService? = null
    private var nonIsolatedResult: String? = null
    private var isolatedResult: String? = null
    /**
     * Both flags only ever go from false to true; if the service never connects, the isolated flag
     * stays false and the placeholder text remains.
     */
    private var nonIsolatedChecksCompleted = false
    private var isolatedChecksCompleted = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            detectionService = IRootDetectionService.Stub.asInterface(service)
            // Isolated detection starts only here, so it cannot run before the binder is
            // available.
            runIsolatedDetection()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            detectionService = null
        }
    }

    /**
     * Implemented in the "disclosure" native library, which the companion object loads when the
     * class is initialized.
     */
    private external fun runNonIsolatedNativeChecks(context: Context): String
    private external fun debuggerCheck()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        // Pads left, right and bottom by the system-bar insets but keeps the existing top padding,
        // and returns the insets unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, v.paddingTop, systemBars.right, systemBars.bottom)
            insets
        }

        // Formats a fixed millisecond timestamp, not the current clock, so the displayed year is
        // the same on every run.
        val copyrightYear = SimpleDateFormat("yyyy").format(Date(1755053065535L))

        val staticInfo = buildString {
            append("Disclosure milltina (c) $copyrightYear SampleDev")
            append("<br><br>")
        }

        val dynamicInfo = getString(R.string.running_detections)

        binding.sampleText.text =
            Html.fromHtml(
                staticInfo + dynamicInfo,
                Html.FROM_HTML_MODE_COMPACT
            )

        // Starting the native checks before binding lets both paths run at the same time.
        runNonIsolatedChecks()

        val intent = Intent(this, RootDetectionService::class.java)
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun runNonIsolatedChecks() {
        Thread {
            // Any exception becomes a one-line failure message, which the summary later counts as
            // one detection.
            nonIsolatedResult = try {
                runNonIsolatedNativeChecks(applicationContext)
            } catch (e: Exception) {
                "Non-isolated check failed: ${e.message}"
            }
            synchronized(this) {
                nonIsolatedChecksCompleted = true
                checkAndDisplayResults()
            }
        }.start()
    }

    private fun runIsolatedDetection() {
        try {
            detectionService?.runIsolatedDetection(object : IRootDetectionCallback.Stub() {
                override fun onResult(result: String) {
                    isolatedResult = result
                    synchronized(this@MainActivity) {
                        isolatedChecksCompleted = true
                        checkAndDisplayResults()
                    }
                }
            })
        } catch (e: RemoteException) {
            // A failed remote call still sets the flag; otherwise the display would wait forever
            // for the isolated result.
            isolatedResult = "Isolated detection failed: ${e.message}"
            synchronized(this) {
                isolatedChecksCompleted = true
                checkAndDisplayResults()
            }
        }
    }
    
    /**
     * Either completion path calls this under the activity's lock after setting its flag, so the
     * display runs once, after both the non-isolated and isolated checks have set their flags.
     */
    private fun checkAndDisplayResults() {
        if (nonIsolatedChecksCompleted && isolatedChecksCompleted) {
            updateResultUI()
        }
    }

	private fun updateResultUI() {
		// Reached from worker or binder threads, so the view update is posted to the main thread,
		// replacing the whole placeholder text.
		runOnUiThread {
			val copyrightYear = SimpleDateFormat("yyyy").format(Date(1755053065535L))

			val staticInfo = "Disclosure milltina (c) $copyrightYear SampleDev<br><br>"

			val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
			val now = sdf.format(Date())

			val combinedInfo = buildString {
				append(staticInfo)
				append("App Version: 1.2.1 (milltina)<br>")
				append("Build Time: 1755053065535<br>")
				append("Device Model: ${Build.MODEL}<br>")
				append("Android Version: ${Build.VERSION.RELEASE}<br>")
				append("Challenge Time: $now<br><br>")
				nonIsolatedResult?.let { append(it) }
				isolatedResult?.let { append(it) }
			}
			
			// Every non-blank "<br>"-separated line of a result counts as one detection
			val totalDetections = (nonIsolatedResult?.split("<br>")?.filterNot { it.isBlank() }?.size ?: 0) + 
								  (isolatedResult?.split("<br>")?.filterNot { it.isBlank() }?.size ?: 0)

			// For example, a non-isolated result "a<br>b<br>" splits into "a", "b" and a blank
			// entry, giving 2, and with a blank isolated result the red line reads "Found 2
			// detection loopholes"; exactly 1 drops the plural "s".
			val summary = if (totalDetections == 0) {
				"<br><font color='#8ce10b'>No traces were found 👅✅</font><br>"
			} else {
				"<br><font color='#ff2760'>Found $totalDetections detection loophole${if (totalDetections > 1) "s" else ""}, need corrections 😭💢</font><br>"
			}

			binding.sampleText.text =
				Html.fromHtml(
					combinedInfo + summary,
					Html.FROM_HTML_MODE_COMPACT
				)
		}
	}

    override fun onResume() {
        super.onResume()
        // The debugger check runs only while resumed; onPause removes the pending post, which ends
        // the reposting chain.
        debugCheckHandler.post(debugCheckRunnable)
    }

    override fun onPause() {
        super.onPause()
        debugCheckHandler.removeCallbacks(debugCheckRunnable)
    }

    override fun onDestroy() {
        unbindService(serviceConnection)
        super.onDestroy()
    }

    private val debugCheckHandler = Handler(Looper.getMainLooper())

    // Runs the native debugger check on a worker thread every two seconds
    private val debugCheckRunnable = object : Runnable {
        override fun run() {
            // Each tick starts a new thread so a slow native check never blocks the main looper,
            // then the runnable reposts itself.
            Thread { debuggerCheck() }.start()
            debugCheckHandler.postDelayed(this, 2000)
        }
    }

    companion object {
        init {
            System.loadLibrary("disclosure")
        }
    }
}
