/*
 * Checks that the About screen, once set up, shows a single TextView as the content view's first
 * child, reading the app name followed by the installed versionName.
 */
package com.soltedex.contactsonmap.ui.about

import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    // Koin is stopped after each test so that the next activity setup can start it afresh.
    @After
    fun tearDown() = stopKoin()

    @Test
    fun showsNameAndVersion() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName!!
        val text = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals("Contacts on Map $version", text.text.toString())
    }
}
