/*
 * The factories from metricsFor and eventsFor wrap the given identities, so every metric they
 * create fans each update out to one registry metric per identity. Each registry name comes from
 * metricName, which puts the identity chain before the descriptor key. Registry lookups get or
 * create by name, so identities with equal chains share one registry metric. The supplier from
 * starter builds a backend on a fresh registry, and shutdown prints that registry through report.
 */
package cinnamon.backend

import cinnamon.akka.EventData
import cinnamon.compat.CollectionConverters._
import com.calvotor.cinnamon.backend.Backends
import com.calvotor.cinnamon.event.{ Event, EventFactory }
import com.calvotor.cinnamon.logging.LoggingProvider
import com.calvotor.cinnamon.meta.{ CinnamonMeta, Descriptor, Identity }
import com.calvotor.cinnamon.metric._
import com.codahale.metrics.{ ConsoleReporter, DefaultSettableGauge, MetricRegistry }
import com.typesafe.config.Config

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hands metrics on to a Dropwizard registry: one metric per identity and descriptor, named by the
 * identity chain and the descriptor key. Warning events are logged.
 */
class CinnamonBackends(val registry: MetricRegistry, loggingProvider: LoggingProvider) extends Backends {
  import CinnamonBackends.metricName

  private val log = loggingProvider.get(getClass)
  /**
   * Set by the first report only, so a second shutdown of the same backend prints nothing more.
   */
  private val reported = new AtomicBoolean(false)

  def metricsFor(identity: Identity): MetricFactory = new RegistryMetrics(Seq(identity))
  def metricsFor(identities: java.util.List[Identity]): MetricFactory = new RegistryMetrics(identities.asScala.toSeq)
  def eventsFor(identity: Identity): EventFactory = new LoggedEvents(Seq(identity))
  def eventsFor(identities: java.util.List[Identity]): EventFactory = new LoggedEvents(identities.asScala.toSeq)

  /** Prints every metric once. */
  def report(): Unit =
    if (reported.compareAndSet(false, true)) ConsoleReporter.forRegistry(registry).build().report()

  /** The registry metrics of one descriptor, one per identity; destroying removes those of destroyable identities. */
  private class Registered[M](identities: Seq[Identity], descriptor: Descriptor, lookup: String => M) extends Metric {
    /**
     * Names are computed once, so destroy removes exactly the names that were looked up.
     */
    private val names = identities.map(metricName(_, descriptor))
    val metrics: Seq[M] = names.map(lookup)
    /**
     * Only destroyable identities lose their entry: class and group identities are shared by
     * several actors, so their metric stays after one actor goes.
     */
    def destroy(): Unit = identities.zip(names).foreach { case (identity, name) => if (identity.isDestroyable) registry.remove(name) }
  }

  private class RegistryMetrics(identities: Seq[Identity]) extends MetricFactory {
    /**
     * An actor reported both by instance and by class counts in both registry counters on each
     * increment.
     */
    def createCounter(descriptor: Descriptor): Counter = new Registered(identities, descriptor, registry.counter) with Counter {
      def increment(): Unit = metrics.foreach(_.inc())
      def decrement(): Unit = metrics.foreach(_.dec())
    }
    def createRecorder(descriptor: Descriptor): Recorder = new Registered(identities, descriptor, registry.histogram) with Recorder {
      def record(value: Long): Unit = metrics.foreach(_.update(value))
    }
    def createRate(descriptor: Descriptor): Rate = new Registered(identities, descriptor, registry.meter) with Rate {
      def mark(): Unit = metrics.foreach(_.mark())
    }
    /**
     * The supplier runs only when the name is new, so a gauge starts at 0 and later lookups return
     * the existing one.
     */
    def createGaugeLong(descriptor: Descriptor): GaugeLong = new Registered(identities, descriptor,
      registry.gauge[DefaultSettableGauge[java.lang.Long]](_, () => new DefaultSettableGauge[java.lang.Long](0L))) with GaugeLong {
      def set(value: Long): Unit = metrics.foreach(_.setValue(value))
    }
  }

  private class LoggedEvents(identities: Seq[Identity]) extends EventFactory {
    def createWarning(descriptor: Descriptor): Event = new Event {
      // One log line per identity, e.g.
      // "application[example]/actor-system[test]/persistent-entity[/user/a]/persist-failed:
      // actor-ref=…, failure=…".
      def fire(data: EventData): Unit = identities.foreach(identity => log.warn(s"${metricName(identity, descriptor)}: $data"))
      // Nothing was registered, so there is nothing to remove.
      def destroy(): Unit = ()
    }
  }
}

object CinnamonBackends {

  /**
   * The metadata and config are not used; each call of the supplier yields a backend with its own
   * new registry.
   */
  def starter(cinnamonMeta: CinnamonMeta, config: Config, loggingProvider: LoggingProvider): java.util.function.Supplier[CinnamonBackends] =
    () => new CinnamonBackends(new MetricRegistry, loggingProvider)

  def shutdown(backends: CinnamonBackends): Unit = backends.report()

  /** `key[name]` for each identity from the root down, then the descriptor key, joined by `/`. */
  def metricName(identity: Identity, descriptor: Descriptor): String = {
    // Builds the chain leaf first; prepending the descriptor key and reversing puts the root first
    // and the key last, e.g. "application[example]/actor-system[test]/active-entities".
    def segments(id: Identity): List[String] =
      // A null parent ends the walk at the root; a null name leaves the bare key, with no
      // brackets.
      if (id == null) Nil
      else s"${id.key}${Option(id.name).fold("")(n => s"[$n]")}" :: segments(id.parent)
    (descriptor.key :: segments(identity)).reverse.mkString("/")
  }
}
