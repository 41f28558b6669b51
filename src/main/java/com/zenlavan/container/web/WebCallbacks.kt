package com.zenlavan.container.web

/** The page callbacks ContainerWebViewClient is given ([com.zenlavan.container.PageCallbacks]). */
interface WebCallbacks
