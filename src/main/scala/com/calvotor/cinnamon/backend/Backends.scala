package com.calvotor.cinnamon.backend

import com.calvotor.cinnamon.event.EventFactory
import com.calvotor.cinnamon.meta.Identity
import com.calvotor.cinnamon.metric.MetricFactory

/** Where metrics and events go, per identity or for several identities at once. */
trait Backends {
  def metricsFor(identity: Identity): MetricFactory
  def metricsFor(identities: java.util.List[Identity]): MetricFactory
  def eventsFor(identity: Identity): EventFactory
  def eventsFor(identities: java.util.List[Identity]): EventFactory
}
