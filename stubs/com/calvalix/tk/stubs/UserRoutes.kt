// Server stand-in (not the real server): the HTTP routes of the contacts jobs.
package com.calvalix.tk.stubs

fun registerUserRoutes(http: Http, store: Store) {
}
