/*
 * Bound service that runs the native isolated checks on request and returns their result string to
 * the caller through an IRootDetectionCallback.
 */
package com.talretec.disclosure

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.RemoteException

class RootDetectionService : Service() {

    private val binder = object : IRootDetectionService.Stub() {
        override fun runDetection(callback: IRootDetectionCallback) {
            runIsolatedDetection(callback)
        }

        override fun runIsolatedDetection(callback: IRootDetectionCallback) {
            // Work runs on a new thread so the binder call returns at once; if delivering the
            // result throws RemoteException, it is only printed and the caller gets no callback.
            Thread {
                try {
                    val result = runIsolatedNativeChecks()
                    callback.onResult(result)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }.start()
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    private external fun runIsolatedNativeChecks(): String

    companion object {
        init {
            System.loadLibrary("disclosure")
        }
    }
}
