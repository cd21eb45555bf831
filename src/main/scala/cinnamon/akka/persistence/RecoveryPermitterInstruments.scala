/*
 * Builds, for one persistence identity, a gauge and two recorders from the backends' metric
 * factory and feeds recovery-permitter readings into them: the permit limit is set on the gauge,
 * while used permits and waiting actors are recorded as samples. The companion apply is a plain
 * constructor shortcut.
 */
package cinnamon.akka.persistence

import com.calvotor.cinnamon.backend.Backends
import com.calvotor.cinnamon.meta._

final class RecoveryPermitterInstruments(
  akkaPersistenceMeta:   AkkaPersistenceMeta,
  persistenceIdentity:   Identity,
  backends:             Backends
) {
  private val metricFactory  = backends.metricsFor(persistenceIdentity)
  private val maxPermits     = metricFactory.createGaugeLong(akkaPersistenceMeta.RecoveryPermitterDescriptor.MaxPermits)
  private val usedPermits    = metricFactory.createRecorder(akkaPersistenceMeta.RecoveryPermitterDescriptor.UsedPermits)
  private val pendingActors  = metricFactory.createRecorder(akkaPersistenceMeta.RecoveryPermitterDescriptor.PendingEntities)

  def setRecoveryPermitterMaxPermits(value: Int): Unit = maxPermits.set(value)
  def setRecoveryPermitterUsedPermits(value: Int): Unit = usedPermits.record(value)
  def setRecoveryPermitterPendingActors(value: Int): Unit = pendingActors.record(value)

  /**
   * Releases each of the three metrics built at construction, in the order they were created.
   */
  def destroy(): Unit = {
    maxPermits.destroy()
    usedPermits.destroy()
    pendingActors.destroy()
  }
}

object RecoveryPermitterInstruments {
  def apply(akkaPersistenceMeta: AkkaPersistenceMeta, persistenceIdentity: Identity, backends: Backends): RecoveryPermitterInstruments =
    new RecoveryPermitterInstruments(akkaPersistenceMeta, persistenceIdentity, backends)
}
