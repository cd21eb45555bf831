// Stand-in for the instrumenting agent's Akka Persistence hooks: the agent weaves these calls into
// Akka Persistence and is not rebuilt here. Only what the plug-in classes use is present.
package cinnamon.instrument.akka.persistence

import _root_.akka.actor.{ ActorRef, ActorSystem }
import cinnamon.compat.CollectionConverters._

import scala.collection.concurrent.TrieMap

trait AkkaPersistenceInstrumentation {
  def beforeRequestRecoveryPermit(actorRef: ActorRef): AnyRef
  def afterRequestRecoveryPermit(actorRef: ActorRef, context: AnyRef): Unit
  def recoveryStarted(actorRef: ActorRef): Unit
  def typedPersistentActorInitialized(actorRef: ActorRef): Unit
  def recoveryDone(actorRef: ActorRef): Unit
  def recoveryFailed(actorRef: ActorRef, throwable: Throwable, event: AnyRef): Unit
  def recoveryPermitterStatus(recoveryPermitter: ActorRef, maxPermits: Int, usedPermits: Int, pendingActors: Int): Unit
  def persistEventCalled(actorRef: ActorRef, event: AnyRef, commandEnvelope: AnyRef): AnyRef
  def persistEventWritten(actorRef: ActorRef, event: AnyRef, eventContext: AnyRef): AnyRef
  def persistEventDone(actorRef: ActorRef, event: AnyRef, eventContext: AnyRef): Unit
  def persistFailed(actorRef: ActorRef, throwable: Throwable, event: AnyRef, seqNr: Long, eventContext: AnyRef): Unit
  def persistRejected(actorRef: ActorRef, throwable: Throwable, event: AnyRef, seqNr: Long, eventContext: AnyRef): Unit
}

object AkkaPersistenceInstrumentation {
  val EMPTY_CONTEXT: AnyRef = new Object

  /** Thrown when an instrumentation can't work in this system; the agent then leaves it out. */
  class DisabledException(message: String) extends RuntimeException(message)

  private val registered = TrieMap.empty[ActorSystem, AnyRef]

  def register(system: ActorSystem, instrumentation: AnyRef): Unit = registered.update(system, instrumentation)

  def access[T](system: ActorSystem, clazz: Class[T]): T =
    registered.get(system).filter(clazz.isInstance).orNull.asInstanceOf[T]
}

/** Several persistence instrumentations registered for one system. */
class AkkaPersistenceEnsemble(instrumentations: Seq[AkkaPersistenceInstrumentation]) {
  def getAll[T](clazz: Class[T]): java.util.List[T] = instrumentations.filter(clazz.isInstance).map(clazz.cast).asJava
}
