package com.talretec.disclosure.databinding

import android.view.LayoutInflater
import android.widget.ScrollView
import android.widget.TextView
import com.talretec.disclosure.R

/** View binding of activity_main, written as Gradle's view binding would generate it. */
class ActivityMainBinding private constructor(val root: ScrollView, val sampleText: TextView) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // With a null parent and attachToRoot false, inflate returns the layout's own root,
            // which must be a ScrollView or the cast throws.
            val root = inflater.inflate(R.layout.activity_main, null, false) as ScrollView
            return ActivityMainBinding(root, root.findViewById(R.id.sample_text)!!)
        }
    }
}
