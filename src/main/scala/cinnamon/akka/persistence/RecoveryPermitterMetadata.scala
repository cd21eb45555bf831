/*
 * Connects recovery-permitter actors to their instruments through ActorMetadata: attachTo creates
 * instruments under an identity derived from the actor and stores them on it, and extraction reads
 * them back.
 */
package cinnamon.akka.persistence

import akka.actor._
import cinnamon.instrument.akka.ActorMetadata
import com.calvotor.cinnamon.backend.Backends

class RecoveryPermitterMetadata(
  akkaPersistenceMeta:       AkkaPersistenceMeta,
  actorMetadata:            ActorMetadata,
  backends:                 Backends
) {
  def attachTo(recoveryPermitter: ActorRef): Unit = {
    // Actors skipped here get no instruments, so extraction for them returns null.
    if(actorMetadata.canHaveMetadata(recoveryPermitter)) {
      val id = akkaPersistenceMeta.RecoveryPermitterIdentity(recoveryPermitter)
      val instruments = RecoveryPermitterInstruments(akkaPersistenceMeta, id, backends)
      actorMetadata.attachTo(recoveryPermitter, instruments)
    }
  }

  // Returns null when no instruments are attached to the actor
  def extractRecoveryPermitterInstrumentsFrom(recoveryPermitter: ActorRef): RecoveryPermitterInstruments = {
    actorMetadata.extractFrom(recoveryPermitter) match {
      // This is a type match, so metadata of any other kind also yields null.
      case instruments: RecoveryPermitterInstruments => instruments
      case _                                         => null
    }
  }
}
