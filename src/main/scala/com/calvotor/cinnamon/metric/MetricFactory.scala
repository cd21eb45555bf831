/*
 * Defines the destroyable metric kinds that a backend hands out and the factory that creates one
 * of them per descriptor. NONE lets callers keep updating metrics while nothing is recorded.
 */
package com.calvotor.cinnamon.metric

import com.calvotor.cinnamon.meta.Descriptor

trait Metric {
  def destroy(): Unit
}

trait Counter extends Metric {
  def increment(): Unit
  def decrement(): Unit
}

trait Recorder extends Metric {
  def record(value: Long): Unit
}

trait Rate extends Metric {
  def mark(): Unit
}

trait GaugeLong extends Metric {
  def set(value: Long): Unit
}

trait MetricFactory {
  def createCounter(descriptor: Descriptor): Counter
  def createRecorder(descriptor: Descriptor): Recorder
  def createRate(descriptor: Descriptor): Rate
  def createGaugeLong(descriptor: Descriptor): GaugeLong
}

object MetricFactory {
  /** Creates metrics that do nothing. */
  val NONE: MetricFactory = new MetricFactory {
    // One object implements every kind, so each create call on NONE returns this same instance and
    // no state is kept anywhere.
    private object Nothing extends Counter with Recorder with Rate with GaugeLong {
      def increment(): Unit = ()
      def decrement(): Unit = ()
      def record(value: Long): Unit = ()
      def mark(): Unit = ()
      def set(value: Long): Unit = ()
      def destroy(): Unit = ()
    }
    def createCounter(descriptor: Descriptor): Counter = Nothing
    def createRecorder(descriptor: Descriptor): Recorder = Nothing
    def createRate(descriptor: Descriptor): Rate = Nothing
    def createGaugeLong(descriptor: Descriptor): GaugeLong = Nothing
  }
}
