package com.zenlavan.container

import android.app.Application
import android.os.SystemClock
import com.zenlavan.container.perf.BundlePerfStats

/** The app's Application: records when the app was created, for the launch timings. */
class ContainerApp : Application() {

    override fun onCreate() {
        super.onCreate()
        BundlePerfStats.instanceCounter = SystemClock.elapsedRealtime()
    }
}
