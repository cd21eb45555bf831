/*
 * Checks three things: how a wildcard tree resolves dotted names, how entity settings read from
 * config group by selector from least to most specific, and which identities are destroyable when
 * a metric is destroyed. Each test builds its own input inline and checks it with JUnit
 * assertions, so the tests share no state.
 */
package cinnamon.akka.persistence

import cinnamon.akka.GenericActorConfiguration
import cinnamon.backend.CinnamonBackends
import cinnamon.compat.CollectionConverters._
import cinnamon.config.ConfigReport
import cinnamon.datastructure.{ ConfigSplitter, TrailingWildcardTree }
import com.calvotor.cinnamon.logging.StandardOutLoggingProvider
import com.calvotor.cinnamon.meta.{ Descriptor, Identity }
import com.codahale.metrics.MetricRegistry
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

class RulesTest {

  @Test def wildcardMatching(): Unit = {
    val tree = new TrailingWildcardTree[Int](Map("a.*" -> 1, "a.b.*" -> 2, "a.b.C" -> 3, "a.Outer$*" -> 4).asJava,
      ConfigSplitter.EXCLUDE_PATH_OR_PACKAGE)
    // orElse(0) stands for no match, as with "a", where no key applies.
    def find(name: String) = tree.findMostPreciseMatch(ConfigSplitter.EXCLUDE_PATH_OR_PACKAGE(name).iterator.asJava).orElse(0)
    // "a.b.C.D" gets 2 and not the exact "a.b.C" entry, because the exact key fits only that name.
    // "a.b" gets 1 because "a.b.*" needs a further segment. "a.Outer$Inner" resolves to the
    // "a.Outer$*" entry, 4.
    assertEquals(Seq(3, 2, 2, 1, 1, 0, 4), Seq("a.b.C", "a.b.D", "a.b.C.D", "a.x", "a.b", "a", "a.Outer$Inner").map(find))
  }

  @Test def groupsLeastSpecificFirst(): Unit = {
    val config = ConfigFactory.parseString("""cinnamon.akka.persistence.entities {
        "/user/a/b" {}, "/user/*" {}, "/user/a/*" {} }""").withFallback(ConfigFactory.load())
    val groups = GenericActorConfiguration.fromConfig(config, "cinnamon.akka.persistence.entities",
      "cinnamon.defaults.akka.persistence.entities", StandardOutLoggingProvider.getDefault(), ConfigReport(),
      PersistentActorConfigSettings.extractFrom).get
    // Looks up groups for the given path segments with no tags.
    def selectors(path: String*) = groups.getActorGroups(path, None, Set.empty).actorGroups.map(_.selector)
    assertEquals(Seq("/user/*", "/user/a/*", "/user/a/b"), selectors("user", "a", "b"))
    // "/user/a/b" drops out because the last segment is c.
    assertEquals(Seq("/user/*", "/user/a/*"), selectors("user", "a", "c"))
    assertEquals(Seq("/user/*"), selectors("user", "a"))
    assertEquals(Nil, selectors("system", "a"))
    // A missing config path yields None, even with null logging and report arguments.
    assertEquals(None, GenericActorConfiguration.fromConfig(config, "no.such.path", "", null, null, PersistentActorConfigSettings.extractFrom))
  }

  @Test def destroyRemovesOnlyDestroyableIdentities(): Unit = {
    val system = Identity.createFor("akka", "actor-system").withName("s").build()
    val instance = Identity.ofInstance("p", "entity", classOf[Entity], "/user/a", system)
    val clazz = Identity.ofClass("p", "entity", classOf[Entity], system)
    assertEquals(clazz, Identity.ofClass("p", "entity", classOf[Entity], system))
    // Only the instance identity and the command identity under it are destroyable; the system,
    // class and group identities are not.
    assertEquals(Seq(false, true, false, false, true),
      Seq(system, instance, clazz, Identity.ofGroup("p", "entity", "g", system),
        Identity.createFor("p", "command").withParent(instance).build()).map(_.isDestroyable))

    val backends = new CinnamonBackends(new MetricRegistry, StandardOutLoggingProvider.getDefault())
    // The counter is reported under both the instance and the class identity.
    val counter = backends.metricsFor(java.util.List.of(instance, clazz)).createCounter(Descriptor("active"))
    counter.increment()
    counter.destroy()
    // After destroy, only the class-level name is left, so destroy removed just the destroyable
    // instance metric.
    assertEquals(Set("actor-system[s]/entity[cinnamon.akka.persistence.Entity]/active"), backends.registry.getNames.asScala)
    assertEquals(1, backends.registry.counter("actor-system[s]/entity[cinnamon.akka.persistence.Entity]/active").getCount)
  }
}
