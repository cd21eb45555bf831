package cinnamon.akka

import com.calvotor.cinnamon.meta.{ CinnamonMeta, Identity }
import com.typesafe.config.Config

/** The actor system's identity, named by the system, under the application's identity. */
class ActorSystemMeta(config: Config, actorSystemName: String, cinnamonMeta: CinnamonMeta) {
  val systemIdentity: Identity =
    Identity.createFor("akka", "actor-system").withName(actorSystemName).withParent(cinnamonMeta.identity).build()
}

/** How an actor's metrics are grouped. */
sealed trait ReportBy
final case class ReportByClass(clazz: Class[_]) extends ReportBy
final case class ReportByInstance(path: String) extends ReportBy
final case class ReportByGroup(group: String) extends ReportBy
final case class ReportByTag(tag: String) extends ReportBy

/** The data that a fired event carries, in order. */
final case class EventData(entries: (String, Any)*) {
  override def toString: String = entries.map { case (key, value) => s"$key=$value" }.mkString(", ")
}
