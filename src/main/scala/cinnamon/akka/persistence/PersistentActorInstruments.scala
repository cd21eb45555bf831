/*
 * Builds the metrics and warning events for one persistent actor, and records command, event,
 * recovery and persist activity into them. The public constructor passes a Creator whose members
 * build new instruments on every access, and the primary constructor reads each member exactly
 * once into a val, so each PersistentActorInstruments instance owns one fixed set. Command and
 * event recordings are keyed by runtime class through MultiDimMetric.get, with Tagged events
 * counted under their payload's class. destroy releases every instrument the instance holds.
 */
package cinnamon.akka.persistence

import akka.actor.ActorRef
import akka.persistence.journal.Tagged
import cinnamon.akka.EventData
import cinnamon.metric.MultiDimMetric
import com.calvotor.cinnamon.backend.Backends
import com.calvotor.cinnamon.event.{Event, EventFactory}
import com.calvotor.cinnamon.meta.Identity
import com.calvotor.cinnamon.metric._

/**
  * Contains the metrics and events instruments that make up the PersistentActorMetrics.
  *
  * Persistent actor recovery:
  * - recovery-time: Time taken for the persistent actor to recover.
  * - recovery-failure-time: Time recorded when the recovery of a persistent actor failed.
  * - active-entities: Number of active persistent actor instances.
  * - recovery-failed: Recovery of a persistent actor failed.
  *
  * Persist:
  * - persist-failed: A persistent actor failed to persist an event.
  * - persist-rejected: A persist of a persistent actor was rejected.
  *
  * Command:
  * - received-commands: Number of received commands to a persistent actor.
  * - command-in-stash-time: Time commands are spending in the stash.
  * - command-processing-time: Time for processing commands by a persistent actor.
  *
  * Event:
  * - persisted-events: Represents the number of events a persistent actor has persisted.
  * - event-persistence-time: Time taken for an event to be persisted.
  */
final class PersistentActorInstruments private (val actorIdentity: Identity, val akkaPersistenceMeta: AkkaPersistenceMeta,
                                                val metricFactory: MetricFactory, val eventFactory: EventFactory, val metricBackend: Backends,
                                                val persistentActorReportSettings: PersistentActorReportSettings, that: PersistentActorMetricsAndEvents)
  extends PersistentActorMetricsAndEvents {

  /**
   * Public entry point: the Creator made here is read only by the val initializers below and is
   * not kept afterwards.
   */
  def this(actorIdentity: Identity, akkaPersistenceMeta: AkkaPersistenceMeta,
           metricFactory: MetricFactory, eventFactory: EventFactory, metricBackend: Backends,
           persistentActorReportSettings: PersistentActorReportSettings) =
    this(actorIdentity, akkaPersistenceMeta, metricFactory, eventFactory, metricBackend, persistentActorReportSettings,
      new PersistentActorMetricsAndEvents.Creator(actorIdentity, akkaPersistenceMeta, metricFactory, eventFactory,
        metricBackend, persistentActorReportSettings))

  /**
   * Each val reads its Creator member once; reading `that` again would create a second, separate
   * instrument rather than returning this one.
   */
  override val activeEntities = that.activeEntities
  override val recoveryTime = that.recoveryTime
  override val recoveryFailureTime = that.recoveryFailureTime
  override val recoveryFailedEvent = that.recoveryFailedEvent
  override val persistFailedEvent = that.persistFailedEvent
  override val persistRejectedEvent = that.persistRejectedEvent
  override val commandMetrics = that.commandMetrics
  override val eventMetrics = that.eventMetrics

  /**
   * Destroys all eight members, including the class-keyed command and event groups; nothing here
   * stops later record calls.
   */
  def destroy(): Unit = {
    activeEntities.destroy()
    recoveryTime.destroy()
    recoveryFailureTime.destroy()
    recoveryFailedEvent.destroy()
    persistFailedEvent.destroy()
    persistRejectedEvent.destroy()
    commandMetrics.destroy()
    eventMetrics.destroy()
  }

  /**
   * The counter reflects live actors only if every increment is matched by one decrement.
   */
  def incrementActiveEntities(): Unit = activeEntities.increment()
  def decrementActiveEntities(): Unit = activeEntities.decrement()

  def recordPersistenceRecoveryTime(time: Long): Unit =
    recoveryTime.record(time)

  def recordPersistenceRecoveryFailureTime(time: Long): Unit =
    recoveryFailureTime.record(time)

  /**
   * A null event is reported as the string "unknown". The throwable must be non-null because
   * toString is called on it.
   */
  def persistenceRecoveryFailed(actorRef: ActorRef, throwable: Throwable, event: AnyRef, recoveryFailureTime: Long): Unit =
    recoveryFailedEvent.fire(EventData("actor-ref" -> actorRef, "failure" -> throwable.toString,
      "event" -> (if (event != null) event else "unknown"), "recovery-failure-time" -> recoveryFailureTime))

  def persistencePersistFailed(actorRef: ActorRef, throwable: Throwable, event: AnyRef, seqNr: Long): Unit =
    persistFailedEvent.fire(EventData("actor-ref" -> actorRef, "failure" -> throwable.toString,
      "event" -> (if (event != null) event else "unknown"), "sequence-number" -> seqNr))

  def persistencePersistRejected(actorRef: ActorRef, throwable: Throwable, event: AnyRef, seqNr: Long): Unit =
    persistRejectedEvent.fire(EventData("actor-ref" -> actorRef, "failure" -> throwable.toString,
      "event" -> (if (event != null) event else "unknown"), "sequence-number" -> seqNr))

  /**
   * The message's runtime class is the key, so a String command and an Int command land in
   * different groups when per-type reporting is on; otherwise every command goes to the one group
   * built with a null type.
   */
  def recordCommandProcessed(message: Any): Unit = {
    val cmdClass = message.getClass
    commandMetrics.get(cmdClass).receivedCommands.mark()
  }

  /**
   * A Tagged(OrderPlaced(...), tags) event is counted under OrderPlaced's class, not under Tagged.
   */
  def recordEventPersisted(event: AnyRef): Unit = {
    val eventClass = getEventClass(event)
    eventMetrics.get(eventClass).persistedEvents.mark()
  }

  /**
   * Uses the same class key as recordCommandProcessed, so stash time and received count for one
   * command type share one group.
   */
  def recordCommandTimeInStash(message: Any, time: Long): Unit = {
    val cmdClass = message.getClass
    commandMetrics.get(cmdClass).commandTimeInStash.record(time)
  }

  def recordCommandProcessingTime(command: AnyRef, time: Long): Unit = {
    val cmdClass = command.getClass
    commandMetrics.get(cmdClass).commandProcessingTime.record(time)
  }

  /**
   * Unwraps Tagged in the same way as recordEventPersisted, so count and persistence time for an
   * event type stay in one group.
   */
  def recordPersistenceEventTime(event: AnyRef, time: Long): Unit = {
    val eventClass = getEventClass(event)
    eventMetrics.get(eventClass).eventPersistenceTime.record(time)
  }

  /**
   * The event must be non-null: null fails the Tagged pattern, falls to the second case and throws
   * on getClass.
   */
  private def getEventClass(event: AnyRef): Class[_] = event match {
    case Tagged(payload, _) ⇒ payload.getClass
    case ev ⇒ ev.getClass
  }
}

/**
 * Groups the three per-command-type instruments, each taken from the backend's factory for a
 * CommandIdentity of the actor and commandType; commandType is null when all commands share one
 * group.
 */
final class PersistentActorCommandMetrics(actorIdentity: Identity, akkaPersistenceMeta: AkkaPersistenceMeta, metricBackend: Backends, commandType: Class[_])
  extends Metric {
  import akkaPersistenceMeta._

  /**
   * Each val builds its own identity and factory from the same inputs.
   */
  val receivedCommands: Rate = {
    val identity = CommandIdentity(actorIdentity, commandType)
    val metricFactory = metricBackend.metricsFor(identity)
    metricFactory.createRate(PersistentActorDescriptor.ReceivedCommands)
  }
  val commandTimeInStash: Recorder = {
    val identity = CommandIdentity(actorIdentity, commandType)
    val metricFactory = metricBackend.metricsFor(identity)
    metricFactory.createRecorder(PersistentActorDescriptor.CommandInStashTime)
  }
  val commandProcessingTime: Recorder = {
    val identity = CommandIdentity(actorIdentity, commandType)
    val metricFactory = metricBackend.metricsFor(identity)
    metricFactory.createRecorder(PersistentActorDescriptor.CommandProcessingTime)
  }

  def destroy(): Unit = {
    receivedCommands.destroy()
    commandTimeInStash.destroy()
    commandProcessingTime.destroy()
  }
}

/**
 * Event-type counterpart of the command group, holding a rate and a recorder for one eventType, or
 * for all events when eventType is null.
 */
final class PersistentActorEventMetrics(actorIdentity: Identity, akkaPersistenceMeta: AkkaPersistenceMeta, metricBackend: Backends, eventType: Class[_])
  extends Metric {
  import akkaPersistenceMeta._

  val persistedEvents: Rate = {
    val identity = EventIdentity(actorIdentity, eventType)
    val metricFactory = metricBackend.metricsFor(identity)
    metricFactory.createRate(PersistentActorDescriptor.PersistedEvents)
  }
  val eventPersistenceTime: Recorder = {
    val identity = EventIdentity(actorIdentity, eventType)
    val metricFactory = metricBackend.metricsFor(identity)
    metricFactory.createRecorder(PersistentActorDescriptor.EventPersistenceTime)
  }

  def destroy(): Unit = {
    persistedEvents.destroy()
    eventPersistenceTime.destroy()
  }
}

/**
 * Shared contract. Creator answers every access with a new instrument, while
 * PersistentActorInstruments holds fixed vals.
 */
abstract class PersistentActorMetricsAndEvents {
  def activeEntities: Counter
  def recoveryTime: Recorder
  def recoveryFailureTime: Recorder
  def recoveryFailedEvent: Event
  def persistFailedEvent: Event
  def persistRejectedEvent: Event

  def commandMetrics: MultiDimMetric[Class[_], PersistentActorCommandMetrics]
  def eventMetrics: MultiDimMetric[Class[_], PersistentActorEventMetrics]
}

object PersistentActorMetricsAndEvents {

  /** Creates fresh instruments on every access. */
  class Creator(private val actorIdentity: Identity, private val akkaPersistenceMeta: AkkaPersistenceMeta,
    private val metricFactory: MetricFactory, private val eventFactory: EventFactory, private val metricBackend: Backends,
    private val persistentActorReportSettings: PersistentActorReportSettings) extends PersistentActorMetricsAndEvents {
    import akkaPersistenceMeta._

    /**
     * Each call creates a new counter, so callers must keep the result rather than call again.
     */
    override def activeEntities: Counter =
      metricFactory.createCounter(PersistentActorDescriptor.ActiveEntities)
    override def recoveryTime: Recorder =
      metricFactory.createRecorder(PersistentActorDescriptor.RecoveryTime)
    override def recoveryFailureTime: Recorder =
      metricFactory.createRecorder(PersistentActorDescriptor.RecoveryFailureTime)
    /**
     * All three failure events are created as warnings.
     */
    override def recoveryFailedEvent: Event =
      eventFactory.createWarning(PersistentActorDescriptor.RecoveryFailed)
    override def persistFailedEvent: Event =
      eventFactory.createWarning(PersistentActorDescriptor.PersistFailed)
    override def persistRejectedEvent: Event =
      eventFactory.createWarning(PersistentActorDescriptor.PersistRejected)

    /**
     * Per-command-type groups are used only when the settings ask for command types and the
     * factory is not the NONE sentinel, compared by reference with `ne`.
     */
    override def commandMetrics: MultiDimMetric[Class[_], PersistentActorCommandMetrics] = {
      def createCommandMetrics(key: Class[_]): PersistentActorCommandMetrics =
        new PersistentActorCommandMetrics(actorIdentity, akkaPersistenceMeta, metricBackend, key)

      // For example, with commandType false, or with the NONE factory, the result is a single
      // group built with a null key.
      if (persistentActorReportSettings.commandType && (metricFactory ne MetricFactory.NONE))
        new MultiDimMetric.Impl[Class[_], PersistentActorCommandMetrics] {
          override def createMetric(key: Class[_]): PersistentActorCommandMetrics =
            createCommandMetrics(key)
        }
      else
        MultiDimMetric.single(createCommandMetrics(null))
    }

    /**
     * Same choice as commandMetrics, controlled by the eventType setting.
     */
    override def eventMetrics: MultiDimMetric[Class[_], PersistentActorEventMetrics] = {
      def createEventMetrics(key: Class[_]): PersistentActorEventMetrics =
        new PersistentActorEventMetrics(actorIdentity, akkaPersistenceMeta, metricBackend, key)

      if (persistentActorReportSettings.eventType && (metricFactory ne MetricFactory.NONE))
        new MultiDimMetric.Impl[Class[_], PersistentActorEventMetrics] {
          override def createMetric(key: Class[_]): PersistentActorEventMetrics =
            createEventMetrics(key)
        }
      else
        MultiDimMetric.single(createEventMetrics(null))
    }
  }

}
