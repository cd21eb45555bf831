package cinnamon.akka

import cinnamon.compat.CollectionConverters._
import cinnamon.config.ConfigReport
import cinnamon.datastructure.{ ConfigSplitter, TrailingWildcardTree }
import com.calvotor.cinnamon.logging.LoggingProvider
import com.typesafe.config.{ Config, ConfigUtil, ConfigValueType }

/** One configured selector of actor paths, with its settings and its `report-by` kinds in order. */
final case class ActorGroup[T](selector: String, settings: T, reportBy: Seq[String])

/** The groups that one actor falls in, least specific first. */
final case class ActorGroups[T](actorGroups: Seq[ActorGroup[T]]) {

  /** The most specific group's `report-by`, in its order; empty when no group matched. */
  def reportBy(path: String, actorClass: Option[Class[_]], tags: Set[String]): Seq[ReportBy] =
    actorGroups.lastOption.toSeq.flatMap(_.reportBy).flatMap {
      case "class"    => actorClass.map(ReportByClass(_)).toSeq
      case "instance" => Seq(ReportByInstance(path))
      case "group"    => Seq(ReportByGroup(actorGroups.last.selector))
      case "tag"      => tags.toSeq.sorted.map(ReportByTag(_))
    }
}

class GenericActorConfiguration[T](groups: TrailingWildcardTree[ActorGroup[T]]) {
  def getActorGroups(pathElements: Iterable[String], actorClass: Option[Class[_]], tags: Set[String]): ActorGroups[T] =
    ActorGroups(groups.findAllMatches(pathElements.iterator.asJava))
}

object GenericActorConfiguration {
  private val ReportByKinds = Set("class", "instance", "group", "tag")

  /**
   * Reads each key under `path` as an actor path selector (a trailing `*` matches deeper paths),
   * its settings falling back on `defaultsPath`. None when `path` is absent.
   */
  def fromConfig[T](config: Config, path: String, defaultsPath: String, loggingProvider: LoggingProvider,
                    configReport: ConfigReport, extract: (String, Config, ConfigReport) => T): Option[GenericActorConfiguration[T]] =
    if (!config.hasPath(path)) None
    else {
      val log = loggingProvider.get(getClass)
      val defaults = config.getConfig(defaultsPath)
      val selectors = config.getObject(path)
      val groups = selectors.keySet.asScala.toSeq.sorted.map { selector =>
        val groupConfig = selectors.toConfig.getConfig(ConfigUtil.joinPath(selector)).withFallback(defaults)
        val settings = extract(selector, groupConfig, configReport)
        val kinds =
          if (groupConfig.getValue("report-by").valueType == ConfigValueType.LIST) groupConfig.getStringList("report-by").asScala.toSeq
          else Seq(groupConfig.getString("report-by"))
        val (known, unknown) = kinds.partition(ReportByKinds)
        unknown.foreach(kind => log.warn(s"Unknown report-by `$kind` for `$selector` in $path, skipped"))
        configReport.addSection(2, "report-by", known.mkString(", "))
        selector -> ActorGroup(selector, settings, known)
      }
      Some(new GenericActorConfiguration(new TrailingWildcardTree(groups.toMap.asJava, ConfigSplitter.EXCLUDE_PATH_OR_PACKAGE)))
    }
}
