/*
 * Drives the debug screen on a host with one installed contact, checking its contact list, its
 * send-report menu action and its share button. It also checks the uncaught-exception handler that
 * the main screen puts in place. setUp installs the host before building the activity, and
 * tearDown stops Koin between tests. Results are read back from Crashlytics' recorded exceptions,
 * from the intent that the share click starts, and from the logger's files on disk.
 */
package com.soltedex.contactsonmap.ui.debug

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.soltedex.contactsonmap.MainActivity
import com.soltedex.contactsonmap.R
import host.Host
import host.HostContact
import logging.Logger
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import reporting.ReportSentEvent
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DebugActivityTest {
    private lateinit var activity: DebugActivity

    @Before
    fun setUp() {
        // Host.install replaces the contacts provider, the geocoder places and the billing tables,
        // so it must run before the activity is built.
        Host.install(listOf(HostContact("Ada", "Bletchley Park", 52.0, -0.74)))
        activity = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun listsTheContacts() {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The list fills asynchronously; waitFor runs the main looper until a row is bound and
        // fails after 20 s.
        Host.waitFor { list.childCount > 0 }
        // Only the start is compared: name and address come on their own lines, and the text after
        // them is not checked here.
        assertTrue((list.getChildAt(0) as TextView).text.startsWith("Ada\nBletchley Park\n"))
    }

    @Test
    fun sendReportRecordsTheEvent() {
        shadowOf(activity).clickMenuItem(R.id.menu_debug_send_report)
        // The report has to show up as the last exception Crashlytics recorded, of type
        // ReportSentEvent.
        assertTrue(FirebaseCrashlytics.getInstance().exceptions.last() is ReportSentEvent)
    }

    @Test
    fun shareHandsTheThreeLogFiles() {
        (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        // The click starts a chooser, so the real send intent is the one wrapped in its
        // EXTRA_INTENT.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uris = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The order is checked too: error log, system events, then the general log.
        assertEquals(listOf("error_log.txt", "sys_events.txt", "log.txt"), uris.map { it.lastPathSegment })
        // before the first crash too, each file is there to read
        assertTrue(uris.all { File(Logger.errorLogFile.parentFile, it.lastPathSegment!!).exists() })
    }

    @Test
    fun anUncaughtExceptionLandsInTheErrorLogAndGoesOnAfterARotation() {
        var handedOn: Throwable? = null
        // A recording handler is set first, so whatever handler the main screen installs has a
        // previous one to forward to; recreate() then puts a rotation in between.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        Robolectric.buildActivity(MainActivity::class.java).setup().recreate()
        val e = IllegalStateException("test")
        // This calls the default handler in place after the rotation, as the runtime would for an
        // uncaught exception.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), e)
        assertTrue(Logger.errorLogFile.readText().contains("IllegalStateException: test"))
        // The very same Throwable must reach the earlier handler, not a wrapper around it.
        assertSame(e, handedOn)
    }
}
