/*
 * Tracks when a told command was stashed; unstashed returns that time once and resets it, so
 * isStashed turns false.
 */
package cinnamon.akka.persistence

import cinnamon.time.Timestamp

class CommandToldContext {
  @volatile private var stashedAt: Long = Timestamp.none

  def stashed(time: Long) = stashedAt = time

  def unstashed() = {
    val result = stashedAt
    stashedAt = Timestamp.none
    result
  }

  def isStashed: Boolean = stashedAt != Timestamp.none
}

case class CommandReceivedContext(
    toldContext: CommandToldContext,
    receivedAt: Long = Timestamp.none)
