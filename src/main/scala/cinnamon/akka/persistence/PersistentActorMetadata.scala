/*
 * Creates PersistentActorInstruments for an actor from its persistence report settings and stores
 * or fetches them through ActorMetadata. With no settings or an empty reportBy, no instruments are
 * made. One reportBy entry gives a single identity whose instruments are shared through a cache
 * unless the identity is destroyable. Several entries give one uncached instance whose factories
 * come from the backend for the whole identity list.
 */
package cinnamon.akka.persistence

import akka.actor.ActorRef
import cinnamon.backend.CinnamonBackends
import cinnamon.instrument.akka.ActorMetadata
import com.calvotor.cinnamon.meta.Identity

import scala.collection.concurrent.TrieMap

class PersistentActorMetadata(val akkaPersistenceMeta: AkkaPersistenceMeta, actorMetadata: ActorMetadata,
                              persistenceConfiguration: PersistenceConfiguration,
                              metricBackend: CinnamonBackends) {
  import akkaPersistenceMeta._

  /**
   * Shares instruments between actors with equal identities; TrieMap allows concurrent access, and
   * no entry is removed here.
   */
  private val instrumentCache = TrieMap.empty[Identity, PersistentActorInstruments]

  def attachTo(actorRef: ActorRef): Unit = {
    // createInstruments may return null, and that null is still passed to actorMetadata.attachTo.
    if (actorMetadata.canHaveMetadata(actorRef)) {
      val instruments = createInstruments(actorRef)
      actorMetadata.attachTo(actorRef, instruments)
    }
  }

  private def createInstruments(actorRef: ActorRef): PersistentActorInstruments = {
    val settings: PersistentActorReportSettings = persistenceConfiguration.getPersistentActorReportSettings(actorRef)
    if (settings != null && !settings.reportBy.isEmpty) {
      val actorClass = actorMetadata.actorClass(actorRef)

      // A single reportBy entry uses the cached path.
      if (settings.reportBy.size == 1) {
        // only single reporter
        val identity = PersistentActorIdentity(settings.reportBy.head, actorClass)
        getOrCreateActorInstruments(identity, actorRef, settings)
      } else {
        // need multiple identities with multiple recorders
        val identities = new java.util.ArrayList[Identity](settings.reportBy.size)
        settings.reportBy foreach { reportBy =>
          identities.add(PersistentActorIdentity(reportBy, actorClass))
        }
        // The first identity, in reportBy order, becomes the instance's actorIdentity.
        val mostSpecificIdentity = identities.get(0)

        new PersistentActorInstruments(mostSpecificIdentity, akkaPersistenceMeta,
          metricFactory = metricBackend.metricsFor(identities),
          eventFactory = metricBackend.eventsFor(identities),
          metricBackend, settings)
      }
    } else null
  }

  private def getOrCreateActorInstruments(identity: Identity, actorRef: ActorRef, settings: PersistentActorReportSettings): PersistentActorInstruments = {
    // A new instance each time means destroying one actor's instruments cannot affect another
    // actor's.
    if (identity.isDestroyable) {
      // destroyable identities are not shared through the cache
      new PersistentActorInstruments(identity, akkaPersistenceMeta, metricFactory = metricBackend.metricsFor(identity),
        eventFactory = metricBackend.eventsFor(identity), metricBackend, settings)
    } else {
      // Actors with the same identity receive the same instance and so share counters and
      // recorders.
      instrumentCache.getOrElseUpdate(identity, {
        new PersistentActorInstruments(identity, akkaPersistenceMeta, metricFactory = metricBackend.metricsFor(identity),
          eventFactory = metricBackend.eventsFor(identity), metricBackend, settings)
      })
    }
  }

  /**
   * Returns null when the attached metadata is absent or of any other type, because a type pattern
   * never matches null.
   */
  def extractPersistentActorInstrumentsFrom(actorRef: ActorRef): PersistentActorInstruments =
    actorMetadata.extractFrom(actorRef) match {
      case pai: PersistentActorInstruments ⇒ pai
      case other                           ⇒ null
    }
}
