package cinnamon.metric

import com.calvotor.cinnamon.metric.Metric

import scala.collection.concurrent.TrieMap

/** A metric split by a key, such as the message class. */
trait MultiDimMetric[K, M <: Metric] {
  def get(key: K): M
  def destroy(): Unit
}

object MultiDimMetric {

  /** Creates one metric per key on its first `get`; `destroy` destroys them all. */
  abstract class Impl[K, M <: Metric] extends MultiDimMetric[K, M] {
    private val metrics = TrieMap.empty[K, M]

    def createMetric(key: K): M

    def get(key: K): M = metrics.getOrElseUpdate(key, createMetric(key))

    def destroy(): Unit = metrics.values.foreach(_.destroy())
  }

  /** Answers every key with the same metric. */
  def single[K, M <: Metric](metric: M): MultiDimMetric[K, M] = new MultiDimMetric[K, M] {
    def get(key: K): M = metric
    def destroy(): Unit = metric.destroy()
  }
}
