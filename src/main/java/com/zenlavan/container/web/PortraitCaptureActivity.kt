package com.zenlavan.container.web

/** zxing's capture screen, declared portrait in the manifest (scanCode). */
class PortraitCaptureActivity : com.journeyapps.barcodescanner.CaptureActivity()
