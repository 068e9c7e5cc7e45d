/*
 * Adapts AbTestLogic.processEvent to a plain (EventObject) -> Unit function and passes each event
 * straight through without queueing.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.domain.EventObject

internal class EventObjectForwarder(private val logic: AbTestLogic) :
    Function1<EventObject, Unit> {
    override fun invoke(eventObject: EventObject) {
        logic.processEvent(eventObject)
    }
}
