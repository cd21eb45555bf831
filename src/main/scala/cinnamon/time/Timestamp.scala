package cinnamon.time

object Timestamp {
  /** Monotonic time in nanoseconds. */
  def now: Long = System.nanoTime()

  /** Marks "no time"; `now` does not give it in practice. */
  val none: Long = Long.MinValue
}
