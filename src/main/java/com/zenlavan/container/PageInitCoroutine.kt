package com.zenlavan.container

/**
 * Only forwards appId, the update URL, to the activity's selfUpdate.
 */
suspend fun pageInitCoroutine(activity: WebContainerActivity, appId: String) {
    activity.selfUpdate(appId)
}
