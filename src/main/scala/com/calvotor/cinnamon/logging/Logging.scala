package com.calvotor.cinnamon.logging

trait Logger {
  def info(message: String): Unit
  def warn(message: String): Unit
}

trait LoggingProvider {
  def get(clazz: Class[_]): Logger
}

/**
 * Prints every log line to standard out, prefixed with its level and the class it comes from.
 */
class StandardOutLoggingProvider extends LoggingProvider {
  def get(clazz: Class[_]): Logger = new Logger {
    def info(message: String): Unit = println(s"[INFO] [${clazz.getName}] $message")
    def warn(message: String): Unit = println(s"[WARN] [${clazz.getName}] $message")
  }
}

object StandardOutLoggingProvider {
  private val default = new StandardOutLoggingProvider

  def getDefault(): LoggingProvider = default
}
