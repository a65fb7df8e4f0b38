package com.calvalix.tk.ui.screen

/** Default content type for list items: always null. */
private val NullContentType: (Any?) -> Any? = { null }
