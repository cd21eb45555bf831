package cinnamon.datastructure

import cinnamon.compat.CollectionConverters._

/**
 * Looks up values by keys split into segments. A key whose last segment is `*` matches one or more
 * further segments: the exact key wins, else the deepest wildcard that was passed.
 */
class TrailingWildcardTree[T](entries: java.util.Map[String, T], splitter: String => Seq[String]) {

  private class Node {
    var exact: Option[T] = None
    var wildcard: Option[T] = None
    val children = scala.collection.mutable.Map.empty[String, Node]
  }

  private val root = new Node

  entries.asScala.foreach { case (key, value) =>
    val segments = splitter(key)
    val wild = segments.lastOption.contains("*")
    val node = (if (wild) segments.init else segments).foldLeft(root)(_.children.getOrElseUpdate(_, new Node))
    if (wild) node.wildcard = Some(value) else node.exact = Some(value)
  }

  /** Every value whose key matches, least specific first: the wildcards by depth, then the exact one. */
  def findAllMatches(segments: java.util.Iterator[String]): Seq[T] = {
    var node = Option(root)
    var found = Vector.empty[T]
    while (node.isDefined && segments.hasNext) {
      found ++= node.get.wildcard
      node = node.get.children.get(segments.next())
    }
    found ++ node.flatMap(_.exact)
  }

  def findMostPreciseMatch(segments: java.util.Iterator[String]): java.util.Optional[T] =
    findAllMatches(segments).lastOption.fold(java.util.Optional.empty[T]())(java.util.Optional.of(_))
}

object ConfigSplitter {
  /** Splits `a.b.C`, `a.Outer$Inner` and `/user/x` on `/`, `.` and `$`, dropping empty parts. */
  val EXCLUDE_PATH_OR_PACKAGE: String => Seq[String] = _.split("[/.$]").toSeq.filter(_.nonEmpty)
}
