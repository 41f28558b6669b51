package com.zenlavan.container.web

/** The page callbacks ContainerWebViewClient is given (androidx.appcompat.view.e). */
interface WebCallbacks
