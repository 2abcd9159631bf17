package app

import android.app.Activity
import logging.Logger
import java.util.Date

/** Appends an uncaught exception to the error log, then hands it to the handler that was the default before. */
class CrashHandler(activity: Activity) : Thread.UncaughtExceptionHandler {

    private val screen = activity.javaClass.simpleName
    private val previous = Thread.getDefaultUncaughtExceptionHandler()
        .let { if (it == null || it is CrashHandler) systemHandler else it.also { systemHandler = it } }

    override fun uncaughtException(thread: Thread, e: Throwable) {
        try {
            Logger.errorLogFile.appendText("${Date()} $screen thread ${thread.name}\n${e.stackTraceToString()}\n")
        } finally {
            previous?.uncaughtException(thread, e)
        }
    }

    private companion object {
        /** The default before the first CrashHandler: MainActivity.onDestroy sets the default to null. */
        var systemHandler: Thread.UncaughtExceptionHandler? = null
    }
}
