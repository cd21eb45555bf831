/*
 * Instruments Akka persistent actors and recovery permitters, finding them by checking each
 * created actor's class against two akka-persistence classes loaded by name at runtime. Matching
 * actors get metadata attached on creation, and that metadata is removed and destroyed when they
 * stop; persistent actors also raise or lower an active-entity count. For commands, a context
 * object passes through the told, received, stashed, unstashed and completed hooks, which record
 * the command count, processing time and time spent in the stash. The vars are filled by
 * initialize, so it must run before any other hook. The companion finds instances either through
 * an ensemble or by direct lookup.
 */
package cinnamon.akka.persistence

import akka.actor.{ ActorRef, ActorSystem }
import akka.dispatch.MessageDispatcher
import akka.event.EventStream
import cinnamon.akka.ActorSystemMeta
import cinnamon.backend.CinnamonBackends
import cinnamon.compat.CollectionConverters._
import cinnamon.core.akka.AkkaLoggingProvider
import cinnamon.instrument.akka.{ ActorInstrumentation, ActorMetadata, EmptyActorInstrumentation, Ensemble }
import cinnamon.time.Timestamp
import com.calvotor.cinnamon.akka.persistence.MessageClassFormatter
import com.calvotor.cinnamon.meta.CinnamonMeta
import com.calvotor.cinnamon.meta.Identity
import com.typesafe.config.Config
import scala.util.control.NonFatal

class CinnamonAkkaPersistenceActorInstrumentation(
    actorSystemName: String, config: Config, eventStream: EventStream, val actorMetadata: ActorMetadata)
  extends EmptyActorInstrumentation {

  import ActorInstrumentation._

  /**
   * Classes from akka-persistence that we don't have a compile dependency on, but which are needed at runtime.
   */
  private val RecoveryPermitterClass = getClassByName("akka.persistence.RecoveryPermitter")
  /**
   * Each of these is null when the class cannot be loaded, and the two is-checks below test for
   * null first, so without akka-persistence no actor is instrumented.
   */
  private val EventsourcedClass = getClassByName("akka.persistence.Eventsourced")

  // One logging provider for all the akka persistence instrumentation,
  // either if we instrument actors or recovery permitters.
  private val loggingProvider = new AkkaLoggingProvider(eventStream)

  /**
   * These stay null until initialize assigns them; the hooks below use them without null checks.
   */
  private var backends: CinnamonBackends = _
  private var persistenceConfiguration: PersistenceConfiguration = _
  private var recoveryPermitterMetadata: RecoveryPermitterMetadata = _
  private var persistentActorMetadata: PersistentActorMetadata = _

  override def initialize(registry: DataRegistry): Unit = {
    val cinnamonMeta = CinnamonMeta.fromConfig(config)
    backends = registry.getOrRegisterNew(classOf[CinnamonBackends], CinnamonBackends.starter(cinnamonMeta, config, loggingProvider))
    val logger = loggingProvider.get(getClass)
    val classLoader = getClass.getClassLoader
    val commandClassFormatter = MessageClassFormatter.commandClassFormatter(config, classLoader, logger)
    val eventClassFormatter = MessageClassFormatter.eventClassFormatter(config, classLoader, logger)
    val actorSystemMeta = new ActorSystemMeta(config, actorSystemName, cinnamonMeta)
    val akkaPersistenceMeta = new AkkaPersistenceMeta(config, actorSystemMeta, commandClassFormatter, eventClassFormatter)

    // persistenceConfiguration must be built before persistentActorMetadata, which takes it as an
    // argument.
    recoveryPermitterMetadata = new RecoveryPermitterMetadata(akkaPersistenceMeta, actorMetadata, backends)
    persistenceConfiguration = PersistenceConfiguration.getOrRegisterNew(registry, config, loggingProvider)
    persistentActorMetadata = new PersistentActorMetadata(akkaPersistenceMeta, actorMetadata, persistenceConfiguration, backends)
  }

  /**
   * Shuts down the backends that initialize obtained from the registry.
   */
  override def systemShutdown(system: ActorSystem): Unit = {
    CinnamonBackends.shutdown(backends)
  }

  def extractPersistentActorInstrumentsFrom(persistentActor: ActorRef): PersistentActorInstruments =
    persistentActorMetadata.extractPersistentActorInstrumentsFrom(persistentActor)

  def extractRecoveryPermitterInstrumentsFrom(recoveryPermitter: ActorRef): RecoveryPermitterInstruments =
    recoveryPermitterMetadata.extractRecoveryPermitterInstrumentsFrom(recoveryPermitter)

  def getAkkaPersistenceMeta: AkkaPersistenceMeta = persistentActorMetadata.akkaPersistenceMeta

  /**
   * Returns null when no persistent-actor instruments are attached to the actor.
   */
  protected[persistence] def getPersistentActorIdentity(actorRef: ActorRef): Identity = {
    val inst = extractPersistentActorInstrumentsFrom(actorRef)
    if (inst != null) inst.actorIdentity
    else null
  }

  /**
   * Attaches first and then reads back; the active-entity count goes up only when instruments were
   * actually attached.
   */
  def registerActor(actorRef: ActorRef): Unit = {
    persistentActorMetadata.attachTo(actorRef)
    val instruments = extractPersistentActorInstrumentsFrom(actorRef)
    // instruments could be null here, then the instrumentation for that actor is skipped
    if (instruments != null) {
      instruments.incrementActiveEntities()
    }
  }

  /**
   * The Eventsourced check comes first, so an actor matching both classes is treated only as a
   * persistent actor.
   */
  override def actorCreated(actorRef: ActorRef, dispatcher: MessageDispatcher): Unit = {
    if (isEventsourcedClass(actorRef)) {
      registerActor(actorRef)
    } else if (isRecoveryPermitter(actorRef)) {
      recoveryPermitterMetadata.attachTo(actorRef)
    }
  }

  /**
   * removeFrom hands back whatever was attached; persistent actors lower the active count before
   * being destroyed, undoing the increment in registerActor.
   */
  override def actorStopped(actorRef: ActorRef): Unit =
    actorMetadata.removeFrom(actorRef) match {
      case pers: PersistentActorInstruments =>
        pers.decrementActiveEntities()
        pers.destroy()
      case rec: RecoveryPermitterInstruments =>
        rec.destroy()
      case _ =>
    }

  /**
   * Only commands sent to actors with instruments get a CommandToldContext; every other message
   * gets EMPTY_CONTEXT, so the later hooks fall through to their default cases.
   */
  override def actorTold(receiver: ActorRef, message: AnyRef, sender: ActorRef): AnyRef = {
    if ((extractPersistentActorInstrumentsFrom(receiver) != null) && persistenceConfiguration.isCommand(message)) new CommandToldContext
    else EMPTY_CONTEXT
  }

  /**
   * Wraps the told context together with a receive timestamp, which actorCompleted later uses to
   * measure processing time and to check whether the command was stashed.
   */
  override def actorReceived(actorRef: ActorRef, message: AnyRef, sender: ActorRef, toldContext: AnyRef): AnyRef = {
    toldContext match {
      case cmd: CommandToldContext => new CommandReceivedContext(cmd, Timestamp.now)
      case _                       => toldContext
    }
  }

  /**
   * Marks the same context object as stashed, and returns it unchanged so that it follows the
   * message into the stash.
   */
  override def actorStashed(actorRef: ActorRef, message: AnyRef, sender: ActorRef, toldContext: AnyRef): AnyRef = {
    toldContext match {
      case cmd: CommandToldContext => cmd.stashed(Timestamp.now)
      case _                       =>
    }
    toldContext
  }

  override def actorUnstashed(actorRef: ActorRef, message: AnyRef, toldContext: AnyRef, unstashAll: Boolean): Unit = {
    toldContext match {
      case cmd: CommandToldContext =>
        val instruments = extractPersistentActorInstrumentsFrom(actorRef)
        if (instruments != null)
          // The time in stash is now minus the time held in cmd.unstashed; for example, 100 there
          // and now 250 records 150.
          instruments.recordCommandTimeInStash(message, Timestamp.now - cmd.unstashed)
      case _ =>
    }
  }

  override def actorCompleted(actorRef: ActorRef, message: AnyRef, sender: ActorRef, receivedContext: AnyRef): Unit = {
    receivedContext match {
      case cmd: CommandReceivedContext =>
        val instruments = extractPersistentActorInstrumentsFrom(actorRef)
        if (instruments != null) {
          // Stashed commands are skipped, so count and processing time cover only commands never
          // stashed; received at 1000 and completed at 1040 records 40.
          if (!cmd.toldContext.isStashed) {
            instruments.recordCommandProcessed(message)
            instruments.recordCommandProcessingTime(message, Timestamp.now - cmd.receivedAt)
          }
        }
      case _ =>
    }
  }

  private def isRecoveryPermitter(actorRef: ActorRef): Boolean =
    RecoveryPermitterClass != null && RecoveryPermitterClass.isAssignableFrom(actorMetadata.actorClass(actorRef))

  private def isEventsourcedClass(actorRef: ActorRef): Boolean =
    EventsourcedClass != null && EventsourcedClass.isAssignableFrom(actorMetadata.actorClass(actorRef))

  /**
   * Any non-fatal failure, such as the class being absent, yields null rather than an exception.
   */
  private def getClassByName(className: String): Class[_] =
    try {
      Class.forName(className)
    } catch {
      case NonFatal(_) => null
    }
}

object CinnamonAkkaPersistenceActorInstrumentation {
  def create(actorSystemName: String, config: Config, eventStream: EventStream, actorMetadata: ActorMetadata): CinnamonAkkaPersistenceActorInstrumentation = {
    new CinnamonAkkaPersistenceActorInstrumentation(actorSystemName, config, eventStream, actorMetadata)
  }

  /**
   * With an ensemble present, returns every instance of this class it holds; otherwise looks up a
   * single instance directly, giving an empty Seq when there is none.
   */
  def getAllFrom(system: ActorSystem): Seq[CinnamonAkkaPersistenceActorInstrumentation] = {
    Option(ActorInstrumentation.access(system, classOf[Ensemble])) match {
      case Some(ensemble) => ensemble.getAll(classOf[CinnamonAkkaPersistenceActorInstrumentation]).asScala.toSeq
      case None           => Option(ActorInstrumentation.access(system, classOf[CinnamonAkkaPersistenceActorInstrumentation])).toSeq
    }
  }

  /**
   * Returns the first instance found, or null when there is none.
   */
  def getFrom(system: ActorSystem): CinnamonAkkaPersistenceActorInstrumentation =
    getAllFrom(system).headOption.orNull
}
