package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

/** The analytics event pipeline as the A/B module sees it. */
internal interface IEventController {
    var experimentMarker: ExperimentMarker?
    var eventProvider: ((EventObject) -> Unit)?
    fun isReportSendingEnable(): Boolean
    fun stopReportSending()
    fun startReportSending()
    /**
     * freezeEvent is undone by clearFreezedEvent.
     */
    fun freezeEvent(eventObject: EventObject)
    fun clearFreezedEvent()
}
