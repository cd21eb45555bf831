package cinnamon.config

import com.calvotor.cinnamon.logging.Logger
import com.typesafe.config.Config

import scala.collection.mutable

/**
 * Collects indented lines about the settings that were read, then logs them as one report.
 */
class ConfigReport {
  private val lines = mutable.ArrayBuffer.empty[String]

  def addSection(indent: Int, text: String): Unit = lines += (" " * indent) + text

  def addSection(indent: Int, key: String, value: Any): Unit = addSection(indent, s"$key = $value")

  def reportValidationResult(name: String, config: Config, log: Logger): Unit =
    log.info(s"$name configuration:" + lines.mkString("\n", "\n", ""))
}

object ConfigReport {
  def apply(): ConfigReport = new ConfigReport
}
