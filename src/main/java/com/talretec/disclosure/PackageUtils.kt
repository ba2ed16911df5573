/*
 * Collects the APK source-directory path of each application the package manager reports as
 * installed, skipping entries without one and keeping the manager's order.
 */
package com.talretec.disclosure

import android.content.Context
import android.content.pm.PackageManager

class PackageUtils {
    companion object {
        /**
         * Exposed as a real static method, so Java or JNI callers need no Companion reference.
         */
        @JvmStatic
        fun getAppDirectories(context: Context): List<String> {
            val packageManager = context.packageManager
            val paths = mutableListOf<String>()
            
            packageManager.getInstalledApplications(PackageManager.GET_META_DATA).forEach { appInfo ->
                val sourceDir = appInfo.sourceDir
                
                if (sourceDir != null) {
                    paths.add(sourceDir)
                }
            }
            
            return paths
        }
    }
}
