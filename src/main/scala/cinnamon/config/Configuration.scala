package cinnamon.config

import com.calvotor.cinnamon.logging.Logger
import com.typesafe.config.Config

import scala.util.control.NonFatal

object Configuration {

  def getConfig(config: Config, path: String): Config = config.getConfig(path)

  def getString(config: Config, path: String): String = config.getString(path)

  /**
   * Reads a class name at `prefix.section.classKey`, loads it with `classLoader` and builds it with
   * the arguments that `args` gives for that key, using the first public constructor that takes
   * them. Any failure is warned and gives an empty result.
   */
  def createInstanceFromKey[T](typeName: String, config: Config, prefix: String, section: String, classKey: String,
                               classLoader: ClassLoader, logger: Logger,
                               args: java.util.function.Function[String, java.util.List[AnyRef]]): java.util.Optional[T] = {
    val key = s"$prefix.$section.$classKey"
    try {
      val clazz = classLoader.loadClass(config.getString(key))
      val arguments = args(key).toArray
      val constructor = clazz.getConstructors.find { c =>
        c.getParameterCount == arguments.length &&
          c.getParameterTypes.zip(arguments).forall { case (t, a) => a == null || t.isInstance(a) }
      }.getOrElse(throw new NoSuchMethodException(s"${clazz.getName}: no constructor for ${arguments.length} arguments"))
      java.util.Optional.of(constructor.newInstance(arguments: _*).asInstanceOf[T])
    } catch {
      case NonFatal(e) =>
        logger.warn(s"Cannot create $typeName from setting `$key`: $e")
        java.util.Optional.empty[T]()
    }
  }
}
