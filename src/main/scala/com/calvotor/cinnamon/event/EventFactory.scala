/*
 * Events fire with data; a factory creates a warning event per descriptor.
 */
package com.calvotor.cinnamon.event

import cinnamon.akka.EventData
import com.calvotor.cinnamon.meta.Descriptor

trait Event {
  def fire(data: EventData): Unit
  def destroy(): Unit
}

trait EventFactory {
  def createWarning(descriptor: Descriptor): Event
}
