// Server stand-in (not the real server): the HTTP routes of the chat jobs.
package com.calvalix.tk.stubs

fun registerChatRoutes(http: Http, store: Store) {
}
