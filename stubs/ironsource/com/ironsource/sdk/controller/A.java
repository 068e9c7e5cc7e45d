// Stand-in for the ad SDK's controller, which no registry serves: only the members that A$11 calls.
package com.ironsource.sdk.controller;

import java.util.ArrayList;
import java.util.List;

public class A {
    /** The messages handed to the controller, in order. */
    public final List<String> messages = new ArrayList<>();

    /** Builds the outgoing message from an event and its JSON payload. */
    static String access$4900(A controller, String event, String json) {
        return event + ":" + json;
    }

    public void b(String message) {
        messages.add(message);
    }
}
