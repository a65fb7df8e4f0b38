/*
 * Wraps one nullable Long column named MAX from a query result.
 */
package com.calvalix.tk.database

data class SelectMaxSeq(
  val MAX: Long?,
)
