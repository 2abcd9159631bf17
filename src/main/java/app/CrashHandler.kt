package app

import android.app.Activity
import logging.Logger
import java.util.Date

/** Appends an uncaught exception to the error log, then hands it to the handler that was the default before. */
class CrashHandler(activity: Activity) : Thread.UncaughtExceptionHandler {

    private val screen = activity.javaClass.simpleName
    private val previous = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, e: Throwable) {
        try {
            Logger.errorLogFile.appendText("${Date()} $screen thread ${thread.name}\n${e.stackTraceToString()}\n")
        } finally {
            previous?.uncaughtException(thread, e)
        }
    }
}
