package com.zenlavan.container

/**
 * Only forwards appId to the activity's downloadUpdate.
 */
suspend fun pageInitCoroutine(activity: WebContainerActivity, appId: String) {
    activity.downloadUpdate(appId)
}
