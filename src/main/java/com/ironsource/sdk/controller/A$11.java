package com.ironsource.sdk.controller;

import org.json.JSONObject;

/**
 * Forwards each event to the controller given at construction; one instance serves only that
 * controller.
 */
final class A$11 implements C {
    private A a;

    A$11(A controller) {
        this.a = controller;
    }

    @Override
    public final void a(String jsonEvent, JSONObject json) {
        // Builds the outgoing message from the event and its JSON payload, then hands it to the controller
        jsonEvent = A.access$4900(a, jsonEvent, json.toString());
        // Sends the rebuilt message, since the parameter now holds it instead of the original
        // event name.
        a.b(jsonEvent);
    }
}
