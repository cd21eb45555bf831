/*
 * Builds the Akka Persistence instrumentation settings from Typesafe config and applies them at
 * runtime. fromConfig turns a global list of excluded command classes into a wildcard tree, reads
 * per-entity settings through GenericActorConfiguration, and logs the validation report;
 * getOrRegisterNew stores the result in the actor data registry under the PersistenceConfiguration
 * class. isCommand then classifies message classes, caching each answer.
 * getPersistentActorReportSettings merges the matching groups' settings for an actor, or yields
 * null when there is nothing to report or trace.
 */
package cinnamon
package akka
package persistence

import _root_.akka.actor.ActorRef
import cinnamon.compat.CollectionConverters._
import cinnamon.config.ConfigReport
import cinnamon.datastructure.{ ConfigSplitter, TrailingWildcardTree }
import cinnamon.instrument.akka.{ ActorInstrumentation, ActorMetadata }
import com.calvotor.cinnamon.logging.{ LoggingProvider, StandardOutLoggingProvider }
import com.typesafe.config.Config

import scala.collection.mutable

object PersistenceConfiguration {

  val commandExcludeKey = "cinnamon.akka.persistence.command.excludes"

  def getOrRegisterNew(registry: ActorInstrumentation.DataRegistry, config: Config, loggingProvider: LoggingProvider): PersistenceConfiguration = {
    // The supplier defers building to fromConfig, so config is only parsed when the registry asks
    // for a new instance.
    registry.getOrRegisterNew(classOf[PersistenceConfiguration], new java.util.function.Supplier[PersistenceConfiguration] {
      override def get(): PersistenceConfiguration = fromConfig(config, loggingProvider)
    })
  }

  def fromConfig(config: Config): PersistenceConfiguration = fromConfig(config, StandardOutLoggingProvider.getDefault())

  def fromConfig(config: Config, loggingProvider: LoggingProvider): PersistenceConfiguration = {
    import ConfigSplitter._

    // The config report is created before the settings are extracted, as extraction adds sections to it
    val configReport = ConfigReport()
    val log = loggingProvider.get(getClass)

    // Command excludes, this is dealt with separately as this is the only thing not defined per actor
    val commandFilter =
      if (!config.hasPath(commandExcludeKey)) Seq.empty[String]
      else config.getStringList(commandExcludeKey).asScala.toSeq

    // Every exclude pattern maps to true, so a match means excluded; classes matching no pattern
    // fall back to false in isCommand.
    val excludesTree = new TrailingWildcardTree[Boolean](commandFilter.map(_ -> true).toMap.asJava, EXCLUDE_PATH_OR_PACKAGE)

    val persistentActorConfiguration =
      GenericActorConfiguration.fromConfig(config, "cinnamon.akka.persistence.entities", "cinnamon.defaults.akka.persistence.entities", loggingProvider, configReport, PersistentActorConfigSettings.extractFrom)

    configReport.reportValidationResult("Cinnamon Akka Persistence", config, log)

    // Yields null rather than an instance when GenericActorConfiguration returns None.
    persistentActorConfiguration
      .map(new PersistenceConfiguration(excludesTree, _))
      .orNull
  }
}

class PersistenceConfiguration(commandFilter: TrailingWildcardTree[Boolean], actorConfiguration: GenericActorConfiguration[PersistentActorConfigSettings]) {

  /**
   * Weak keys let cached message classes be collected; isCommand reads and writes it only while
   * holding its lock.
   */
  private val commandFilterCache: mutable.WeakHashMap[Class[_], Boolean] = new mutable.WeakHashMap[Class[_], Boolean]()

  def isCommand(msg: AnyRef): Boolean = {
    val clazz = msg.getClass
    val isExcluded = commandFilterCache.synchronized(commandFilterCache.getOrElseUpdate(clazz, {
      // Splitting on slash, dot and dollar turns a name like com.example.Foo$Bar into com,
      // example, Foo, Bar, which the tree matches part by part.
      val classPathParts = clazz.getName.split("[/.$]")
      commandFilter.findMostPreciseMatch(classPathParts.iterator.asJava).orElse(false)
    }))

    !isExcluded
  }

  def getPersistentActorReportSettings(actorRef: ActorRef): PersistentActorReportSettings = {
    val actorClass = ActorMetadata.getActorClass(actorRef)
    val actorTags = ActorMetadata.getActorTags(actorRef)
    val classOpt = Option(actorClass)
    val allSettings = actorConfiguration.getActorGroups(actorRef.path.elements, classOpt, actorTags)

    PersistentActorReportSettings(actorRef, classOpt, actorTags, allSettings)
  }
}

final case class PersistentActorReportSettings(reportBy: Seq[ReportBy], commandType: Boolean, eventType: Boolean, traceable: Boolean) {

  /**
   * The kind of the first entry decides the name; for groups or tags, all such names are sorted
   * and space-joined, so groups b and a give "a b". An empty list gives null.
   */
  def traceableName: String = {
    if (reportBy.isEmpty) null
    else reportBy.head match {
      case ReportByClass(clazz)       => clazz.getName
      case ReportByInstance(path)     => path
      case rbg: ReportByGroup         => reportBy.collect { case ReportByGroup(group) => group }.sorted.mkString(" ")
      case rbt: ReportByTag           => reportBy.collect { case ReportByTag(tag) => tag }.sorted.mkString(" ")
    }
  }
}

object PersistentActorReportSettings {
  def apply(actorRef: ActorRef, actorClass: Option[Class[_]], actorTags: Set[String], allSettings: ActorGroups[PersistentActorConfigSettings]): PersistentActorReportSettings = {

    var commandType: Boolean = false
    var eventType: Boolean = false
    var traceable: Boolean = false

    // Later groups override only the values they set. For example, a group with traceable=true
    // followed by one setting only commandType=true gives traceable and commandType true,
    // eventType false.
    for (actorGroup <- allSettings.actorGroups) {

      val settings = actorGroup.settings
      commandType = settings.commandType.getOrElse(commandType)
      eventType = settings.eventType.getOrElse(eventType)
      traceable = settings.traceable.getOrElse(traceable)
    }

    val reportBy = allSettings.reportBy(actorRef.path.toStringWithoutAddress, actorClass, actorTags)

    // Returns null only when the actor has no report targets and is not traceable.
    if (reportBy.isEmpty && !traceable) {
      // nothing to report or trace for this actor
      null
    } else {
      PersistentActorReportSettings(reportBy, commandType, eventType, traceable)
    }
  }
}

object PersistentActorConfigSettings {
  val Enabled: Option[Boolean] = Some(true)
  val Disabled: Option[Boolean] = Some(false)

  def extractFrom(actorGroupName: String, config: Config, configReport: ConfigReport): PersistentActorConfigSettings = {
    // Only present keys are written to the report. Absent keys give None, so merging keeps the
    // values of earlier groups.
    def extractBoolean(key: String): Option[Boolean] =
      if (config.hasPath(key)) {
        val boolean = config.getBoolean(key)
        configReport.addSection(2, key, boolean)
        if (boolean) Enabled else Disabled
      } else None

    configReport.addSection(0, "\nSetting Section:")
    configReport.addSection(2, "name", actorGroupName)

    PersistentActorConfigSettings(
      commandType = extractBoolean("command-type"),
      eventType = extractBoolean("event-type"),
      traceable = extractBoolean("traceable"))
  }
}

/**
 * None means this group leaves the value to earlier groups or to the false default.
 */
final case class PersistentActorConfigSettings(commandType: Option[Boolean], eventType: Option[Boolean], traceable: Option[Boolean])
