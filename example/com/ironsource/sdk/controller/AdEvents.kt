package com.ironsource.sdk.controller

import org.json.JSONObject

/** Lets the example reach the ad SDK's package-private forwarder. */
fun forwardAdEvent(controller: A, event: String, json: JSONObject) = `A$11`(controller).a(event, json)
