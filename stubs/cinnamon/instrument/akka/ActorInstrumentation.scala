// Stand-in for the instrumenting agent's actor hooks: the agent weaves these calls into Akka and is
// not rebuilt here. Only what the plug-in classes use is present.
package cinnamon.instrument.akka

import _root_.akka.actor.{ ActorRef, ActorSystem }
import _root_.akka.dispatch.MessageDispatcher
import cinnamon.compat.CollectionConverters._

import java.util.concurrent.ConcurrentHashMap
import scala.collection.concurrent.TrieMap

/** The hooks the agent calls; a context returned by one hook is handed to the next for that message. */
trait ActorInstrumentation {
  def initialize(registry: ActorInstrumentation.DataRegistry): Unit
  def systemShutdown(system: ActorSystem): Unit
  def actorCreated(actorRef: ActorRef, dispatcher: MessageDispatcher): Unit
  def actorStopped(actorRef: ActorRef): Unit
  def actorTold(receiver: ActorRef, message: AnyRef, sender: ActorRef): AnyRef
  def actorReceived(actorRef: ActorRef, message: AnyRef, sender: ActorRef, toldContext: AnyRef): AnyRef
  def actorStashed(actorRef: ActorRef, message: AnyRef, sender: ActorRef, toldContext: AnyRef): AnyRef
  def actorUnstashed(actorRef: ActorRef, message: AnyRef, toldContext: AnyRef, unstashAll: Boolean): Unit
  def actorCompleted(actorRef: ActorRef, message: AnyRef, sender: ActorRef, receivedContext: AnyRef): Unit
}

object ActorInstrumentation {
  val EMPTY_CONTEXT: AnyRef = new Object

  /** Holds one shared instance per class for all the instrumentations of a system. */
  class DataRegistry {
    private val data = new ConcurrentHashMap[Class[_], AnyRef]

    def getOrRegisterNew[T](clazz: Class[T], create: java.util.function.Supplier[T]): T =
      data.computeIfAbsent(clazz, _ => create.get().asInstanceOf[AnyRef]).asInstanceOf[T]
  }

  private val registered = TrieMap.empty[ActorSystem, AnyRef]

  /** What the agent does once an instrumentation (or an ensemble of them) is set up for a system. */
  def register(system: ActorSystem, instrumentation: AnyRef): Unit = registered.update(system, instrumentation)

  /** The instrumentation registered for the system when it is of that class, else null. */
  def access[T](system: ActorSystem, clazz: Class[T]): T =
    registered.get(system).filter(clazz.isInstance).orNull.asInstanceOf[T]
}

class EmptyActorInstrumentation extends ActorInstrumentation {
  import ActorInstrumentation.EMPTY_CONTEXT

  def initialize(registry: ActorInstrumentation.DataRegistry): Unit = ()
  def systemShutdown(system: ActorSystem): Unit = ()
  def actorCreated(actorRef: ActorRef, dispatcher: MessageDispatcher): Unit = ()
  def actorStopped(actorRef: ActorRef): Unit = ()
  def actorTold(receiver: ActorRef, message: AnyRef, sender: ActorRef): AnyRef = EMPTY_CONTEXT
  def actorReceived(actorRef: ActorRef, message: AnyRef, sender: ActorRef, toldContext: AnyRef): AnyRef = toldContext
  def actorStashed(actorRef: ActorRef, message: AnyRef, sender: ActorRef, toldContext: AnyRef): AnyRef = toldContext
  def actorUnstashed(actorRef: ActorRef, message: AnyRef, toldContext: AnyRef, unstashAll: Boolean): Unit = ()
  def actorCompleted(actorRef: ActorRef, message: AnyRef, sender: ActorRef, receivedContext: AnyRef): Unit = ()
}

/** Several instrumentations registered for one system. */
class Ensemble(instrumentations: Seq[ActorInstrumentation]) {
  def getAll[T](clazz: Class[T]): java.util.List[T] = instrumentations.filter(clazz.isInstance).map(clazz.cast).asJava
}
