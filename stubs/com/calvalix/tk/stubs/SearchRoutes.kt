// Server stand-in (not the real server): the HTTP routes of the search jobs.
package com.calvalix.tk.stubs

fun registerSearchRoutes(http: Http, store: Store) {
}
