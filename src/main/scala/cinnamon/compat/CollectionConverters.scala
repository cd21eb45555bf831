package cinnamon.compat

import scala.collection.convert.{ AsJavaExtensions, AsScalaExtensions }

/**
 * The Scala 2.13 collection converters (`asScala`, `asJava`), re-exported under one import.
 */
object CollectionConverters extends AsJavaExtensions with AsScalaExtensions
