package example

import akka.actor.ActorSystem
import cinnamon.akka.persistence.{ CinnamonAkkaPersistenceActorInstrumentation, CinnamonAkkaPersistenceInstrumentation }
import cinnamon.instrument.akka.persistence.AkkaPersistenceInstrumentation
import cinnamon.instrument.akka.{ ActorInstrumentation, ActorMetadata }

/**
 * Does the agent's part for one actor system: creates both plug-in classes, initializes them and
 * registers them, so that the hooks can be called.
 */
final class Agent(val system: ActorSystem) {
  val metadata = new ActorMetadata
  val registry = new ActorInstrumentation.DataRegistry

  val actors: CinnamonAkkaPersistenceActorInstrumentation =
    CinnamonAkkaPersistenceActorInstrumentation.create(system.name, system.settings.config, system.eventStream, metadata)
  actors.initialize(registry)
  ActorInstrumentation.register(system, actors)

  val persistence: CinnamonAkkaPersistenceInstrumentation = CinnamonAkkaPersistenceInstrumentation.create(system)
  AkkaPersistenceInstrumentation.register(system, persistence)
}
