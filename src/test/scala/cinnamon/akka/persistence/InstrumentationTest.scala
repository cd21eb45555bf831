/*
 * Tests drive the agent's actor and persistence hooks by hand, in the order the agent would call
 * them, with no real journal traffic. Each test builds a Fixture from config that selects actor
 * paths and their report-by. It then checks metric counts by full name and the warning lines.
 * Names read entity identity, then an optional command or event dimension, then the metric key.
 */
package cinnamon.akka.persistence

import akka.actor.{ ActorRef, Props }
import akka.pattern.ask
import akka.persistence.journal.Tagged
import akka.util.Timeout
import cinnamon.akka.{ ReportByClass, ReportByGroup, ReportByInstance, ReportByTag }
import cinnamon.instrument.akka.persistence.{ AkkaPersistenceEnsemble, AkkaPersistenceInstrumentation }
import cinnamon.instrument.akka.{ ActorInstrumentation, EmptyActorInstrumentation, Ensemble }
import com.calvotor.cinnamon.akka.persistence.MessageClassFormatter
import org.junit.Assert._
import org.junit.Test

import java.io.{ ByteArrayOutputStream, PrintStream }
import scala.concurrent.Await
import scala.concurrent.duration._

object InstrumentationTest {
  final case class Cmd(n: Int)
  final case class Other()
  final case class Ignored()
  final case class Evt(n: Int)
  /**
   * Used by name from config in classFormatters, where Evt becomes EVT.
   */
  class Upper extends MessageClassFormatter {
    def formatToString(clazz: Class[_]): String = clazz.getSimpleName.toUpperCase
  }

  /**
   * The identity segment of entities reported by class: key persistent-entity, named by the class
   * name.
   */
  val Entity = "persistent-entity[cinnamon.akka.persistence.Entity]"

  def printed(action: => Unit): String = {
    val out = new ByteArrayOutputStream
    val saved = System.out
    // Redirecting System.out catches the Dropwizard console report, and Console.withOut catches
    // println from the stdout logger; the saved stream is put back even on failure.
    System.setOut(new PrintStream(out, true))
    try Console.withOut(System.out)(action) finally System.setOut(saved)
    out.toString
  }
}

class InstrumentationTest {
  import InstrumentationTest._

  @Test def startAndLookup(): Unit = Fixture("") { f =>
    import f.{ agent, system }
    // getFrom must return the agent's own instances.
    assertSame(agent.actors, CinnamonAkkaPersistenceActorInstrumentation.getFrom(system))
    assertSame(agent.persistence, CinnamonAkkaPersistenceInstrumentation.getFrom(system))

    ActorInstrumentation.register(system, new Ensemble(Seq(new EmptyActorInstrumentation, agent.actors)))
    AkkaPersistenceInstrumentation.register(system, new AkkaPersistenceEnsemble(Seq(agent.persistence)))
    // After registering ensembles that mix in other instrumentation, getAllFrom must find only the
    // agent's parts.
    assertEquals(Seq(agent.actors), CinnamonAkkaPersistenceActorInstrumentation.getAllFrom(system))
    assertEquals(Seq(agent.persistence), CinnamonAkkaPersistenceInstrumentation.getAllFrom(system))

    Fixture("") { other =>
      // A second system without the agent gives null, and creating persistence instrumentation for
      // it throws.
      assertNull(CinnamonAkkaPersistenceActorInstrumentation.getFrom(other.system))
      assertThrows(classOf[AkkaPersistenceInstrumentation.DisabledException], () => CinnamonAkkaPersistenceInstrumentation.create(other.system))
    }
  }

  @Test def persistentActors(): Unit = Fixture("""cinnamon.akka.persistence.entities {
      "/user/*" { report-by = class }
      "/user/i" { report-by = instance }
      "/user/g" { report-by = group }
      "/user/t" { report-by = tag }
      "/user/m" { report-by = [instance, class] }
    }""") { f =>
    import f._
    // c1 and c2 match only the wildcard, so they report by class; m adds class to instance. The
    // class count is therefore 3 (c1, c2, m), while i, g and t report only by instance, by group
    // selector and by each tag.
    val Seq(c1, _, i, _, _, m) = Seq("c1", "c2", "i", "g").map(start(_)) ++
      Seq(start("t", Props[Entity]().withActorTags("t1", "t2")), start("m"))
    assertEquals(3, count(s"$Entity/active-entities"))
    assertEquals(1, count("persistent-entity[/user/i]/active-entities"))
    assertEquals(1, count("persistent-entity[/user/g]/active-entities"))
    assertEquals(1, count("persistent-entity[t1]/active-entities"))
    assertEquals(1, count("persistent-entity[t2]/active-entities"))
    assertEquals(1, count("persistent-entity[/user/m]/active-entities"))

    // A system actor lies outside every /user selector, so it gets no instruments.
    val outside = f.system.asInstanceOf[akka.actor.ExtendedActorSystem].systemActorOf(Props[Entity](), "outside")
    agent.actors.actorCreated(outside, null)
    assertNull(agent.actors.extractPersistentActorInstrumentsFrom(outside))
    val plain = start("plain", Props[Plain]())
    // A plain actor gets none either, but the typed-initialized hook still counts it under its own
    // class.
    assertNull(agent.actors.extractPersistentActorInstrumentsFrom(plain))
    agent.persistence.typedPersistentActorInitialized(plain)
    assertEquals(1, count("persistent-entity[cinnamon.akka.persistence.Plain]/active-entities"))

    // Stopping c1 and m leaves c2 under the class (3 to 1). The instance metrics of i and m are
    // removed outright, as instance identities are destroyable.
    Seq(c1, i, m).foreach(agent.actors.actorStopped)
    assertEquals(1, count(s"$Entity/active-entities"))
    assertEquals(-1, count("persistent-entity[/user/i]/active-entities"))
    assertEquals(-1, count("persistent-entity[/user/m]/active-entities"))
  }

  @Test def recovery(): Unit = Fixture("""cinnamon.akka.persistence.entities."/user/*".report-by = instance""") { f =>
    import f._
    val Seq(done, failed, unpermitted) = Seq("done", "failed", "unpermitted").map(start(_))
    // Only done and failed take a recovery permit.
    Seq(done, failed).foreach(ref => agent.persistence.afterRequestRecoveryPermit(ref, agent.persistence.beforeRequestRecoveryPermit(ref)))
    Seq(done, unpermitted).foreach(agent.persistence.recoveryDone)
    // recoveryDone records one time for done and nothing for unpermitted, whose histogram exists
    // with a count of 0.
    assertEquals(1, count("persistent-entity[/user/done]/recovery-time"))
    assertEquals(0, count("persistent-entity[/user/unpermitted]/recovery-time"))

    // A failure without a permit records no time, and the first warning polled must be the one
    // from failed.
    agent.persistence.recoveryFailed(unpermitted, new RuntimeException("never asked"), null)
    agent.persistence.recoveryFailed(failed, new RuntimeException("corrupt journal"), Evt(1))
    assertEquals(1, count("persistent-entity[/user/failed]/recovery-failure-time"))
    assertEquals(0, count("persistent-entity[/user/unpermitted]/recovery-failure-time"))
    val text = warning()
    assertTrue(text, text.contains("persistent-entity[/user/failed]/recovery-failed: actor-ref=Actor[akka://test/user/failed"))
    // The warning lists its data in order: actor-ref, failure, event, then the failure time.
    assertTrue(text, text.contains("failure=java.lang.RuntimeException: corrupt journal, event=Evt(1), recovery-failure-time="))
  }

  @Test def recoveryPermitter(): Unit = Fixture("") { f =>
    import f._
    implicit val timeout: Timeout = 5.seconds
    // Starting the Persistence extension creates the recovery permitter actor so that it can be
    // looked up.
    akka.persistence.Persistence(system)
    val permitter = Await.result(system.actorSelection("/system/recoveryPermitter").resolveOne(), 5.seconds)
    agent.actors.actorCreated(permitter, null)
    // The arguments are max permits, used permits and pending entities: the max gauge holds the
    // latest value 5, used-permits records 3 then 1 (count 2, max 3) and pending peaks at 2.
    agent.persistence.recoveryPermitterStatus(permitter, 4, 3, 2)
    agent.persistence.recoveryPermitterStatus(permitter, 5, 1, 0)
    // Ignored for an actor that is not the permitter, so the counts stay at 2.
    agent.persistence.recoveryPermitterStatus(start("not-a-permitter"), 9, 9, 9)
    assertEquals(5, count("recovery-permitter/max-permits"))
    assertEquals(2, count("recovery-permitter/used-permits"))
    assertEquals(3, max("recovery-permitter/used-permits"))
    assertEquals(2, max("recovery-permitter/pending-entities"))
  }

  /**
   * Chains each hook's context into the next. With stash the message is received, stashed,
   * completed and unstashed, then received and completed again.
   */
  def process(agent: example.Agent, ref: ActorRef, message: AnyRef, stash: Boolean = false): Unit = {
    val told = agent.actors.actorTold(ref, message, null)
    if (stash) {
      val received = agent.actors.actorReceived(ref, message, null, told)
      agent.actors.actorStashed(ref, message, null, told)
      agent.actors.actorCompleted(ref, message, null, received)
      agent.actors.actorUnstashed(ref, message, told, unstashAll = false)
    }
    agent.actors.actorCompleted(ref, message, null, agent.actors.actorReceived(ref, message, null, told))
  }

  @Test def commands(): Unit = Fixture("""cinnamon.akka.persistence {
      entities { "/user/a".report-by = instance, "/user/b" { report-by = instance, command-type = on } }
      command.excludes = ["cinnamon.akka.persistence.InstrumentationTest$Ignored"]
    }""") { f =>
    import f._
    val Seq(a, b) = Seq("a", "b").map(start(_))
    // Ignored is excluded in config, so a gets Cmd(1) and Other counted.
    Seq(Cmd(1), Other(), Ignored()).foreach(process(agent, a, _))
    // Cmd(2) passes actorReceived twice, yet received-commands expects 3 for three distinct
    // commands, with a single in-stash time.
    process(agent, a, Cmd(2), stash = true)
    // An excluded command gets the empty context from the first hook.
    assertSame(ActorInstrumentation.EMPTY_CONTEXT, agent.actors.actorTold(a, Ignored(), null))
    assertEquals(3, count("persistent-entity[/user/a]/command[all]/received-commands"))
    assertEquals(3, count("persistent-entity[/user/a]/command[all]/command-processing-time"))
    assertEquals(1, count("persistent-entity[/user/a]/command[all]/command-in-stash-time"))

    // With command-type on, each command class gets its own dimension, named by full class name:
    // Cmd twice, Other once.
    Seq(Cmd(1), Cmd(2), Other()).foreach(process(agent, b, _))
    assertEquals(2, count("persistent-entity[/user/b]/command[cinnamon.akka.persistence.InstrumentationTest$Cmd]/received-commands"))
    assertEquals(1, count("persistent-entity[/user/b]/command[cinnamon.akka.persistence.InstrumentationTest$Other]/received-commands"))

    // New message classes (copies of one class, each from its own loader) met on several threads at once.
    val settings = agent.registry.getOrRegisterNew[PersistenceConfiguration](classOf[PersistenceConfiguration], () => null)
    val bytes = getClass.getResourceAsStream("/scala/runtime/IntRef.class").readAllBytes()
    // A null parent loader makes each loader define its own class under the same name.
    val messages = (1 to 8000).map(_ => new ClassLoader(null) {
      override def findClass(name: String): Class[_] = defineClass(name, bytes, 0, bytes.length)
    }.loadClass("scala.runtime.IntRef").getConstructor(classOf[Int]).newInstance(Int.box(0)))
    // Each thread starts at a different offset, so the threads reach the same new classes at about
    // the same time.
    val threads = (0 until 8).map(t => new Thread(() => messages.drop(t).foreach(settings.isCommand(_))))
    threads.foreach { thread => thread.setDaemon(true); thread.start() }
    threads.foreach(_.join(5000))
    // Every thread must finish within its five-second join, and every message must then be taken
    // as a command.
    assertTrue(threads.forall(!_.isAlive) && messages.forall(settings.isCommand(_)))
  }

  def persist(agent: example.Agent, ref: ActorRef, event: AnyRef): Unit =
    agent.persistence.persistEventWritten(ref, event, agent.persistence.persistEventCalled(ref, event, null))

  /**
   * Persisting on a and b: tagged events count under the wrapped event class, and a write that
   * arrives with the empty context counts nothing.
   */
  @Test def events(): Unit = Fixture("""cinnamon.akka.persistence.entities {
      "/user/a".report-by = instance, "/user/b" { report-by = instance, event-type = on } }""") { f =>
    import f._
    val Seq(a, b) = Seq("a", "b").map(start(_))
    Seq(a, b).foreach { ref => persist(agent, ref, Evt(1)); persist(agent, ref, Tagged(Evt(2), Set("tag"))) }
    // a stays at 2 persisted events.
    agent.persistence.persistEventWritten(a, Evt(3), AkkaPersistenceInstrumentation.EMPTY_CONTEXT)
    assertEquals(2, count("persistent-entity[/user/a]/event[all]/persisted-events"))
    assertEquals(2, count("persistent-entity[/user/a]/event[all]/event-persistence-time"))
    assertEquals(2, count("persistent-entity[/user/b]/event[cinnamon.akka.persistence.InstrumentationTest$Evt]/persisted-events"))
    // No metric exists under the Tagged class.
    assertEquals(-1, count("persistent-entity[/user/b]/event[akka.persistence.journal.Tagged]/persisted-events"))
  }

  @Test def persistFailures(): Unit = Fixture("""cinnamon.akka.persistence.entities."/user/a".report-by = instance""") { f =>
    import f._
    val a = start("a")
    // An unmatched actor logs no warning, so the next two warnings polled come from a.
    agent.persistence.persistFailed(start("unmatched"), new RuntimeException("ignored"), Evt(0), 1, null)
    agent.persistence.persistFailed(a, new RuntimeException("disk full"), Evt(1), 7, null)
    agent.persistence.persistRejected(a, new RuntimeException("too large"), null, 8, null)
    assertEquals("application[example]/actor-system[test]/persistent-entity[/user/a]/persist-failed: actor-ref=" +
      s"$a, failure=java.lang.RuntimeException: disk full, event=Evt(1), sequence-number=7", warning())
    assertEquals("application[example]/actor-system[test]/persistent-entity[/user/a]/persist-rejected: actor-ref=" +
      s"$a, failure=java.lang.RuntimeException: too large, event=unknown, sequence-number=8", warning())
  }

  @Test def classFormatters(): Unit = {
    val perClass = """cinnamon.akka.persistence.entities."/user/a" { report-by = instance, command-type = on, event-type = on }"""
    // The formatters are named by class: the simple-name formatter gives Cmd and Upper gives EVT.
    Fixture(perClass + """
        cinnamon.akka.persistence.command-class-formatter.formatter-class = "com.calvotor.cinnamon.akka.persistence.MessageClassFormatter$SimpleName"
        cinnamon.akka.persistence.event-class-formatter.formatter-class = "cinnamon.akka.persistence.InstrumentationTest$Upper"""") { f =>
      import f._
      val a = start("a")
      process(agent, a, Cmd(1))
      persist(agent, a, Evt(1))
      assertEquals(1, count("persistent-entity[/user/a]/command[Cmd]/received-commands"))
      assertEquals(1, count("persistent-entity[/user/a]/event[EVT]/persisted-events"))
    }
    // A class that cannot be loaded falls back to full class names and logs two warnings: the load
    // failure naming the class, then the fallback notice.
    Fixture(perClass + """
        cinnamon.akka.persistence.command-class-formatter.formatter-class = "no.such.Formatter"""") { f =>
      import f._
      process(agent, start("a"), Cmd(1))
      assertEquals(1, count("persistent-entity[/user/a]/command[cinnamon.akka.persistence.InstrumentationTest$Cmd]/received-commands"))
      assertTrue(warning().contains("no.such.Formatter"))
      assertEquals("Cannot load the specified command class formatter for Akka Persistence. Using default `FQCN` formatter instead.", warning())
    }
  }

  @Test def shutdown(): Unit = Fixture("""cinnamon.akka.persistence.entities."/user/*".report-by = class""") { f =>
    import f._
    start("a")
    // Shutdown is called twice, yet the report must print once, checked by its single Counters
    // header.
    val out = printed { agent.actors.systemShutdown(system); agent.actors.systemShutdown(system) }
    assertEquals(out, 1, "-- Counters -".r.findAllIn(out).size)
    assertTrue(out, out.contains(s"application[example]/actor-system[test]/$Entity/active-entities\n             count = 1"))
  }

  @Test def settingsOnTheirOwn(): Unit = Fixture("""cinnamon.akka.persistence.entities {
      "/user/*" { report-by = class, command-type = on, event-type = on }
      "/user/t" { report-by = [], traceable = on }
      "/user/u" { report-by = [tag, instance, bogus, group, class], event-type = off }
    }""") { f =>
    import f._
    var configuration: PersistenceConfiguration = null
    // Read without an actor system, so the report and the warnings go to standard out through the
    // stdout logger.
    val out = printed { configuration = PersistenceConfiguration.fromConfig(system.settings.config) }
    // bogus is dropped with a warning, and the other kinds keep their order.
    assertTrue(out, out.contains("[WARN] [cinnamon.akka.GenericActorConfiguration$] Unknown report-by `bogus` for `/user/u`"))
    assertTrue(out, out.contains("Cinnamon Akka Persistence configuration:\n\nSetting Section:\n  name = /user/*\n  command-type = true\n"))

    val traced = configuration.getPersistentActorReportSettings(system.actorOf(Props[Entity](), "t"))
    // An empty report-by still has command, event and traceable on, and leaves no traceable name.
    assertEquals(PersistentActorReportSettings(Nil, commandType = true, eventType = true, traceable = true), traced)
    assertNull(traced.traceableName)

    val u = system.actorOf(Props[Entity]().withActorTags("y", "x"), "u")
    val settings = configuration.getPersistentActorReportSettings(u)
    // Tags come sorted (y, x gives x, y); the group is the matched selector; the class comes last.
    assertEquals(Seq(ReportByTag("x"), ReportByTag("y"), ReportByInstance("/user/u"), ReportByGroup("/user/u"),
      ReportByClass(classOf[Entity])), settings.reportBy)
    assertEquals((true, false), (settings.commandType, settings.eventType))
    // The traceable name follows the first report-by kind: the tags joined by a space, else the
    // instance path, else the class name.
    assertEquals("x y", settings.traceableName)
    assertEquals("/user/u", settings.copy(reportBy = settings.reportBy.drop(2)).traceableName)
    assertEquals("cinnamon.akka.persistence.Entity", settings.copy(reportBy = settings.reportBy.drop(4)).traceableName)
  }
}
