// Server stand-in (not the real server): the HTTP routes of the groups jobs.
package com.calvalix.tk.stubs

fun registerGroupRoutes(http: Http, store: Store) {
}
