package com.soltedex.contactsonmap.ui.debug

import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.soltedex.contactsonmap.R
import host.GeocoderStandIn
import host.Host
import host.HostContact
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import reporting.ReportSentEvent

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderStandIn::class])
class DebugActivityTest {
    private lateinit var activity: DebugActivity

    @Before
    fun setUp() {
        Host.install(RuntimeEnvironment.getApplication(), listOf(HostContact("Ada", "Bletchley Park", 52.0, -0.74)))
        activity = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun listsTheContacts() {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val end = System.currentTimeMillis() + 10_000
        while (list.childCount == 0 && System.currentTimeMillis() < end) shadowOf(getMainLooper()).idle().also { Thread.sleep(10) }
        assertTrue((list.getChildAt(0) as TextView).text.startsWith("Ada\nBletchley Park\n"))
    }

    @Test
    fun sendReportRecordsTheEvent() {
        shadowOf(activity).clickMenuItem(R.id.menu_debug_send_report)
        assertTrue(FirebaseCrashlytics.getInstance().exceptions.last() is ReportSentEvent)
    }

    @Test
    fun shareHandsTheThreeLogFiles() {
        (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val files = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { it.lastPathSegment }
        assertEquals(listOf("error_log.txt", "sys_events.txt", "log.txt"), files)
    }
}
