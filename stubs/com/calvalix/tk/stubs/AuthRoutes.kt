// Server stand-in (not the real server): the HTTP routes of the session jobs.
package com.calvalix.tk.stubs

fun registerAuthRoutes(http: Http, store: Store) {
}
