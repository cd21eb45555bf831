/*
 * Measures recovery and persist timing for persistent actors, writing it into per-actor
 * instruments looked up through the actor instrumentation of the same system. Recovery time starts
 * when a recovery permit is granted: afterRequestRecoveryPermit stores a start time in a
 * concurrent map keyed by actor. recoveryDone or recoveryFailed reads that entry and removes it.
 * Persist time is carried in the context object instead: persistEventCalled stamps it and
 * persistEventWritten subtracts it. Actors without instruments are skipped at each step.
 */
package cinnamon.akka.persistence

import akka.actor.{ ActorRef, ActorSystem }
import cinnamon.compat.CollectionConverters._
import cinnamon.instrument.akka.persistence.{ AkkaPersistenceEnsemble, AkkaPersistenceInstrumentation }
import cinnamon.instrument.akka.persistence.AkkaPersistenceInstrumentation.DisabledException
import cinnamon.time.Timestamp

import scala.collection.concurrent.TrieMap

class CinnamonAkkaPersistenceInstrumentation(system: ActorSystem) extends AkkaPersistenceInstrumentation {
  import CinnamonAkkaPersistenceInstrumentation.PersistEventContext

  /**
   * Construction fails with DisabledException if this lookup returns null, so later calls can use
   * it without a null check.
   */
  private val persistenceActorInstrumentation = CinnamonAkkaPersistenceActorInstrumentation.getFrom(system)
  if (persistenceActorInstrumentation == null) {
    throw new DisabledException("CinnamonAkkaPersistenceInstrumentation can't be instantiated without CinnamonPersistenceActorInstrumentation")
  }

  private class PersistenceContext(val timestamp: Long)

  /**
   * Holds one start time per actor from permit grant until recovery ends; a concurrent map lets
   * different actors' callbacks update it without locking.
   */
  private val persistenceRecoveryInfo = TrieMap.empty[ActorRef, PersistenceContext]

  override def beforeRequestRecoveryPermit(actorRef: ActorRef): AnyRef =
    AkkaPersistenceInstrumentation.EMPTY_CONTEXT

  override def afterRequestRecoveryPermit(actorRef: ActorRef, context: AnyRef): Unit = {
    val instruments = extractPersistentActorInstrumentsFrom(actorRef)

    if (instruments != null) {
      // Only actors that have instruments get an entry. Timing starts here rather than at the
      // permit request, so waiting for a permit is not counted.
      persistenceRecoveryInfo.update(
        actorRef,
        new PersistenceContext(System.nanoTime()))
    }
  }

  override def recoveryStarted(actorRef: ActorRef): Unit = {}

  private def extractPersistentActorInstrumentsFrom(
    persistentActor: ActorRef): PersistentActorInstruments =
    persistenceActorInstrumentation
      .extractPersistentActorInstrumentsFrom(persistentActor)

  override def typedPersistentActorInitialized(actorRef: ActorRef): Unit =
    persistenceActorInstrumentation.registerActor(actorRef)

  override def recoveryDone(actorRef: ActorRef): Unit = {
    val instruments = extractPersistentActorInstrumentsFrom(actorRef)

    // An actor with no stored start is ignored. Example: a start at 1,000,000 ns and done at
    // 4,000,000 ns records 3,000,000 ns.
    if (instruments != null && persistenceRecoveryInfo.contains(actorRef)) {
      val persistenceContext = persistenceRecoveryInfo(actorRef)
      instruments.recordPersistenceRecoveryTime(System.nanoTime() - persistenceContext.timestamp)
      persistenceRecoveryInfo.remove(actorRef)
    }
  }

  override def recoveryFailed(actorRef: ActorRef, throwable: Throwable, event: AnyRef): Unit = {
    // The entry is removed even when instruments are null, so a failed recovery never leaves a
    // stale start time.
    if (persistenceRecoveryInfo.contains(actorRef)) {
      val persistenceContext = persistenceRecoveryInfo(actorRef)
      val instruments = extractPersistentActorInstrumentsFrom(actorRef)
      val failureTime = System.nanoTime() - persistenceContext.timestamp

      if (instruments != null) {
        instruments.recordPersistenceRecoveryFailureTime(failureTime)
        instruments.persistenceRecoveryFailed(actorRef, throwable, event, failureTime)
      }

      persistenceRecoveryInfo.remove(actorRef)
    }
  }

  override def recoveryPermitterStatus(
    recoveryPermitter: ActorRef,
    maxPermits: Int,
    usedPermits: Int,
    pendingActors: Int): Unit = {
    // Permitter gauges are keyed by the permitter actor, not by a persistent actor; all three are
    // overwritten on each status report.
    val instruments = persistenceActorInstrumentation.extractRecoveryPermitterInstrumentsFrom(recoveryPermitter)
    if (instruments != null) {
      instruments.setRecoveryPermitterMaxPermits(maxPermits)
      instruments.setRecoveryPermitterUsedPermits(usedPermits)
      instruments.setRecoveryPermitterPendingActors(pendingActors)
    }
  }

  /**
   * The returned context comes back in persistEventWritten; EMPTY_CONTEXT marks an actor that is
   * not tracked.
   */
  override def persistEventCalled(actorRef: ActorRef, event: AnyRef, commandEnvelope: AnyRef): AnyRef = {
    val instruments = extractPersistentActorInstrumentsFrom(actorRef)
    if (instruments != null)
      PersistEventContext(Timestamp.now)
    else AkkaPersistenceInstrumentation.EMPTY_CONTEXT
  }

  override def persistEventWritten(actorRef: ActorRef, event: AnyRef, eventContext: AnyRef): AnyRef = {
    import AkkaPersistenceInstrumentation.EMPTY_CONTEXT

    // Any context other than PersistEventContext is ignored. Instruments are looked up again
    // because they may be gone by write time. Example: calledAt 100 and writtenAt 250 record 150.
    eventContext match {
      case PersistEventContext(calledAt) =>
        val instruments = extractPersistentActorInstrumentsFrom(actorRef)
        if (instruments != null) {
          val writtenAt = Timestamp.now

          instruments.recordEventPersisted(event)
          instruments.recordPersistenceEventTime(event, writtenAt - calledAt)
        }
      case _ =>
    }

    // No context is passed on, so persistEventDone has nothing to measure.
    EMPTY_CONTEXT
  }

  override def persistEventDone(actorRef: ActorRef, event: AnyRef, eventContext: AnyRef): Unit = {}

  /**
   * Failures and rejections are recorded with their sequence number but no timing; eventContext is
   * not read.
   */
  override def persistFailed(
    actorRef: ActorRef,
    throwable: Throwable,
    event: AnyRef,
    seqNr: Long,
    eventContext: AnyRef): Unit = {
    val instruments = extractPersistentActorInstrumentsFrom(actorRef)
    if (instruments != null) {
      instruments.persistencePersistFailed(actorRef, throwable, event, seqNr)
    }
  }

  override def persistRejected(
    actorRef: ActorRef,
    throwable: Throwable,
    event: AnyRef,
    seqNr: Long,
    eventContext: AnyRef): Unit = {
    val instruments = extractPersistentActorInstrumentsFrom(actorRef)
    if (instruments != null) {
      instruments.persistencePersistRejected(actorRef, throwable, event, seqNr)
    }
  }
}

object CinnamonAkkaPersistenceInstrumentation {

  def create(system: ActorSystem): CinnamonAkkaPersistenceInstrumentation =
    new CinnamonAkkaPersistenceInstrumentation(system)

  // Without an ensemble, fall back to a single directly registered instrumentation.
  def getAllFrom(system: ActorSystem): Seq[CinnamonAkkaPersistenceInstrumentation] =
    // Option turns a null access result into None, so an ensemble takes precedence over a single
    // registration.
    Option(AkkaPersistenceInstrumentation.access(system, classOf[AkkaPersistenceEnsemble])) match {
      case Some(ensemble) => ensemble.getAll(classOf[CinnamonAkkaPersistenceInstrumentation]).asScala.toSeq
      case None           => Option(AkkaPersistenceInstrumentation.access(system, classOf[CinnamonAkkaPersistenceInstrumentation])).toSeq
    }

  def getFrom(system: ActorSystem): CinnamonAkkaPersistenceInstrumentation =
    // Yields null when no instance is registered.
    getAllFrom(system).headOption.orNull

  final private case class PersistEventContext(calledAt: Long)
}
