package logging

import android.content.Context
import android.util.Log
import java.io.File
import java.util.Date

/** Writes to logcat and to the files under filesDir/logs that the debug screen shares. */
object Logger {
    /** null until init: nothing is written then. */
    private var dir: File? = null
    var debugEnabled = false

    val logFile get() = File(dir, "log.txt")
    val sysEventsFile get() = File(dir, "sys_events.txt")
    val errorLogFile get() = File(dir, "error_log.txt")

    fun init(context: Context) {
        dir = File(context.filesDir, "logs").apply { mkdirs() }
        // the debug screen shares all three, before the first crash too
        listOf(logFile, sysEventsFile, errorLogFile).forEach { it.createNewFile() }
    }

    fun log(msg: String) = write(logFile, msg)

    fun log(tag: String, msg: String) = log("$tag: $msg")

    fun debug(msg: String) {
        if (debugEnabled) log(msg)
    }

    fun info(msg: String) = write(sysEventsFile, msg)

    @Synchronized
    private fun write(file: File, msg: String) {
        Log.d("ContactsOnMap", msg)
        if (dir != null) file.appendText("${Date()} $msg\n")
    }
}
