/*
 * Builds monitoring identities and metric descriptors for persistent actors from the config tree
 * at cinnamon.akka.persistence.meta. The constructor reads the descriptor and identity subtrees
 * once. Each nested object reads its own keys when it is first used, because Scala objects
 * initialise lazily. Persistent actor identities sit under the actor system identity, while
 * command and event identities sit under a given actor identity, so callers build the actor
 * identity first. The two supplied formatters turn message classes into names.
 */
package cinnamon
package akka
package persistence

import _root_.akka.actor.ActorRef
import _root_.cinnamon.config.Configuration
import com.typesafe.config.Config
import com.calvotor.cinnamon.meta.{Descriptor, Identity}
import com.calvotor.cinnamon.akka.persistence.MessageClassFormatter

final class AkkaPersistenceMeta(
    config: Config,
    actorSystemMeta: ActorSystemMeta,
    commandClassFormatter: MessageClassFormatter,
    eventClassFormatter: MessageClassFormatter) {

  /**
   * The descriptor and identity subtrees below are read relative to this one, so their keys are
   * paths under cinnamon.akka.persistence.meta.
   */
  val metaConfig: Config = Configuration.getConfig(config, "cinnamon.akka.persistence.meta")
  val descriptorConfig: Config = Configuration.getConfig(metaConfig, "descriptor")
  val identityConfig: Config = Configuration.getConfig(metaConfig, "identity")

  object PersistentActorIdentity {
    val category: String = Configuration.getString(identityConfig, "persistent-entity.category")
    val key: String = Configuration.getString(identityConfig, "persistent-entity.key")

    /**
     * Chooses the Identity factory by reporting mode. actorClass is used only for
     * ReportByInstance, and ReportByClass takes its class from the ReportBy itself.
     */
    def apply(reportBy: ReportBy, actorClass: Class[_]): Identity =
      reportBy match {
        case ReportByClass(clazz)     => Identity.ofClass(category, key, clazz, actorSystemMeta.systemIdentity)
        case ReportByInstance(path)   => Identity.ofInstance(category, key, actorClass, path, actorSystemMeta.systemIdentity)
        case ReportByGroup(group)     => Identity.ofGroup(category, key, group, actorSystemMeta.systemIdentity)
        // A tag goes through the same group factory as a group, so a tag and a group with the same
        // string give the same kind of group identity.
        case ReportByTag(tag)         => Identity.ofGroup(category, key, tag, actorSystemMeta.systemIdentity)
      }
  }

  object RecoveryPermitterIdentity {
    val category: String = Configuration.getString(identityConfig, "recovery-permitter.category")
    val key: String = Configuration.getString(identityConfig, "recovery-permitter.key")

    /**
     * Built from category and key alone under the system identity, with no name set.
     */
    def apply(actorRef: ActorRef): Identity = Identity.createFor(category, key).
      withParent(actorSystemMeta.systemIdentity).
      build()
  }

  object RecoveryPermitterDescriptor {
    val MaxPermits = Descriptor.fromConfig(descriptorConfig, "max-permits")
    val UsedPermits = Descriptor.fromConfig(descriptorConfig, "used-permits")
    val PendingEntities = Descriptor.fromConfig(descriptorConfig, "pending-entities")
  }

  object CommandIdentity {
    val category: String = Configuration.getString(identityConfig, "command.category")
    val key: String = Configuration.getString(identityConfig, "command.key")
    val aggregatedName: String = Configuration.getString(identityConfig, "command.aggregated-name")

    /**
     * A null messageClass, which is also the default, gives the aggregated name. For example,
     * CommandIdentity(actorId) yields a command identity named by command.aggregated-name under
     * actorId, while passing a class uses the command formatter's string instead.
     */
    def apply(actorIdentity: Identity, messageClass: Class[_] = null): Identity = {
      val name = messageClass match {
        case null => aggregatedName
        case _    => commandClassFormatter.formatToString(messageClass)
      }

      Identity.createFor(category, key)
        .withName(name).withParent(actorIdentity)
        .build()
    }
  }

  object EventIdentity {
    val category: String = Configuration.getString(identityConfig, "event.category")
    val key: String = Configuration.getString(identityConfig, "event.key")
    val aggregatedName: String = Configuration.getString(identityConfig, "event.aggregated-name")

    /**
     * Works like CommandIdentity but uses the event keys and the event formatter.
     */
    def apply(actorIdentity: Identity, messageClass: Class[_] = null): Identity = {
      val name = messageClass match {
        case null => aggregatedName
        case _    => eventClassFormatter.formatToString(messageClass)
      }

      Identity.createFor(category, key)
        .withName(name).withParent(actorIdentity)
        .build()
    }
  }

  object PersistentActorDescriptor {
    /**
     * Each descriptor is read from descriptorConfig under the given key when this object is first
     * accessed.
     */
    val ActiveEntities = Descriptor.fromConfig(descriptorConfig, "active-entities")
    val RecoveryTime = Descriptor.fromConfig(descriptorConfig, "recovery-time")
    val RecoveryFailureTime = Descriptor.fromConfig(descriptorConfig, "recovery-failure-time")
    val RecoveryFailed = Descriptor.fromConfig(descriptorConfig, "recovery-failed")
    val PersistFailed = Descriptor.fromConfig(descriptorConfig, "persist-failed")
    val PersistRejected = Descriptor.fromConfig(descriptorConfig, "persist-rejected")
    val ReceivedCommands = Descriptor.fromConfig(descriptorConfig, "received-commands")
    val CommandInStashTime = Descriptor.fromConfig(descriptorConfig, "command-in-stash-time")
    val CommandProcessingTime = Descriptor.fromConfig(descriptorConfig, "command-processing-time")
    val PersistedEvents = Descriptor.fromConfig(descriptorConfig, "persisted-events")
    val EventPersistenceTime = Descriptor.fromConfig(descriptorConfig, "event-persistence-time")
  }
}
