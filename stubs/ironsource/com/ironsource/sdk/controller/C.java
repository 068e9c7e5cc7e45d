// Stand-in for the ad SDK's event callback type, which no registry serves.
package com.ironsource.sdk.controller;

import org.json.JSONObject;

interface C {
    void a(String event, JSONObject json);
}
