package com.zenlavan.container.bridge.api

import com.zenlavan.container.bridge.BridgeRequestCoroutine
import org.json.JSONObject

/** The request API's HTTP call: the same parameters, in the same order, as sendHttpRequest. */
internal suspend fun requestApi(
    url: String,
    dataType: String,
    responseType: String,
    method: String,
    timeout: Int,
    params: JSONObject,
    body: String
): Any? = BridgeRequestCoroutine().sendHttpRequest(url, dataType, responseType, method, timeout, params, body)
