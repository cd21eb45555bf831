package cinnamon.core.akka

import _root_.akka.event.{ EventStream, Logging }
import com.calvotor.cinnamon.logging.{ Logger, LoggingProvider }

/**
 * Logs through Akka's `Logging` on the given event stream, with the class as log source.
 */
class AkkaLoggingProvider(eventStream: EventStream) extends LoggingProvider {
  def get(clazz: Class[_]): Logger = new Logger {
    private val log = Logging(eventStream, clazz)
    def info(message: String): Unit = log.info(message)
    def warn(message: String): Unit = log.warning(message)
  }
}
