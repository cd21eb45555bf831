/*
 * A test harness: Entity is a persistent actor whose persistence id is its name and that ignores
 * every message, while Plain is not persistent. A Fixture starts an actor system named test and
 * gathers the warnings logged on its event stream. It reads metrics by full name from the registry
 * of the CinnamonBackends that the agent holds. Fixture.apply runs a test and terminates the
 * system in a finally block, even when the test throws.
 */
package cinnamon.akka.persistence

import akka.actor.{ Actor, ActorRef, ActorSystem, Props }
import akka.event.Logging
import akka.persistence.PersistentActor
import cinnamon.backend.CinnamonBackends
import com.codahale.metrics.{ Counting, Gauge, Histogram }
import com.typesafe.config.ConfigFactory
import example.Agent

import java.util.concurrent.{ LinkedBlockingQueue, TimeUnit }
import scala.concurrent.Await
import scala.concurrent.duration._

class Entity extends PersistentActor {
  override def persistenceId: String = self.path.name
  override def receiveRecover: Receive = { case _ => }
  override def receiveCommand: Receive = { case _ => }
}

class Plain extends Actor {
  override def receive: Receive = { case _ => }
}

/** An actor system with the given settings, the agent's part done for it, and its warnings. */
class Fixture(settings: String) {
  /**
   * The given settings are parsed first, so they override the loaded defaults.
   */
  val system: ActorSystem = ActorSystem("test", ConfigFactory.parseString(settings).withFallback(ConfigFactory.load()))
  val warnings = new LinkedBlockingQueue[String]
  // Queues the text of each warning; warning() waits up to three seconds for the next one and
  // gives null when none comes.
  system.eventStream.subscribe(system.actorOf(Props(new Actor {
    def receive: Receive = { case w: Logging.Warning => warnings.add(w.message.toString) }
  })), classOf[Logging.Warning])
  lazy val agent = new Agent(system)
  lazy val registry = agent.registry.getOrRegisterNew[CinnamonBackends](classOf[CinnamonBackends], () => null).registry

  /** Creates the actor and calls the hook the agent calls for it. */
  def start(name: String, props: Props = Props[Entity]()): ActorRef = {
    val ref = system.actorOf(props, name)
    agent.actors.actorCreated(ref, null)
    ref
  }

  def warning(): String = warnings.poll(3, TimeUnit.SECONDS)

  /** Count of the metric under the actor system (a gauge's value), -1 when it isn't there. */
  def count(name: String): Long = registry.getMetrics.get(s"application[example]/actor-system[test]/$name") match {
    // Counters, meters and histograms all count; for a histogram this is the number of recorded
    // values, which is how the tests check timing metrics.
    case counting: Counting => counting.getCount
    case gauge: Gauge[_]    => gauge.getValue.toString.toLong
    case _                  => -1
  }

  /**
   * The largest value recorded in the histogram's current snapshot.
   */
  def max(name: String): Long =
    registry.getMetrics.get(s"application[example]/actor-system[test]/$name").asInstanceOf[Histogram].getSnapshot.getMax

  def stop(): Unit = Await.result(system.terminate(), 10.seconds)
}

object Fixture {
  def apply[T](settings: String)(test: Fixture => T): T = {
    val fixture = new Fixture(settings)
    try test(fixture) finally fixture.stop()
  }
}
