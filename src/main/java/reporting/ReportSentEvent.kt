package reporting

/** Recorded as a non-fatal exception when the user sends a report from the debug screen. */
class ReportSentEvent : RuntimeException("Report sent")
