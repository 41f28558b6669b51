package com.zenlavan.container.bridge

import org.json.JSONObject

/**
 * BridgeRequest 表示一次 JavaScript 调用 Native 的请求。
 *
 * @property id 请求 ID
 * @property api 接口名称
 * @property params 接口参数
 * @property ts 时间戳
 */
data class BridgeRequest(
    val id: String,
    val api: String,
    val params: JSONObject,
    val ts: Long
)
