package app

import android.app.Activity
import logging.Logger
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun writesTheExceptionAndHandsItOn() {
        var handedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        val e = IllegalStateException("test")
        CrashHandler(Robolectric.buildActivity(Activity::class.java).get()).uncaughtException(Thread.currentThread(), e)
        assertTrue(Logger.errorLogFile.readText().contains("IllegalStateException: test"))
        assertSame(e, handedOn)
    }
}
