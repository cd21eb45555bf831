// Stand-in for the instrumenting agent's actor metadata: the agent keeps it in a field it weaves into
// each actor cell; here it is a concurrent map, and the actor's Props are read from its cell.
package cinnamon.instrument.akka

import _root_.akka.actor.{ ActorRef, Props }

import scala.collection.concurrent.TrieMap
import scala.util.Try

class ActorMetadata {
  private val attached = TrieMap.empty[ActorRef, AnyRef]

  def canHaveMetadata(actorRef: ActorRef): Boolean = ActorMetadata.props(actorRef).isDefined
  def attachTo(actorRef: ActorRef, metadata: AnyRef): Unit = attached.update(actorRef, metadata)
  def extractFrom(actorRef: ActorRef): AnyRef = attached.get(actorRef).orNull
  def removeFrom(actorRef: ActorRef): AnyRef = attached.remove(actorRef).orNull
  def actorClass(actorRef: ActorRef): Class[_] = ActorMetadata.getActorClass(actorRef)
}

object ActorMetadata {
  /** The Props of a local actor; its cell is internal to Akka, so it is reached by reflection. */
  private def props(actorRef: ActorRef): Option[Props] = Try {
    val cell = actorRef.getClass.getMethod("underlying").invoke(actorRef)
    cell.getClass.getMethod("props").invoke(cell).asInstanceOf[Props]
  }.toOption

  def getActorClass(actorRef: ActorRef): Class[_] = props(actorRef).map(_.actorClass()).orNull

  /** The tags set with `Props.withActorTags`. */
  def getActorTags(actorRef: ActorRef): Set[String] = props(actorRef).fold(Set.empty[String])(_.deploy.tags)
}
