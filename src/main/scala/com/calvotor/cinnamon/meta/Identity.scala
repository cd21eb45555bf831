package com.calvotor.cinnamon.meta

/**
 * What metrics and events are reported for: a category and key, an optional name and the identity
 * it sits under. Equal identities stand for the same thing. A destroyable identity has its metrics
 * removed when they are destroyed; class and group identities are shared and are not.
 */
final case class Identity(category: String, key: String, name: String, parent: Identity, isDestroyable: Boolean)

object Identity {
  def ofClass(category: String, key: String, clazz: Class[_], parent: Identity): Identity =
    Identity(category, key, clazz.getName, parent, isDestroyable = false)

  /** One actor instance, named by its path; the class is not part of the identity. */
  def ofInstance(category: String, key: String, actorClass: Class[_], path: String, parent: Identity): Identity =
    Identity(category, key, path, parent, isDestroyable = true)

  def ofGroup(category: String, key: String, group: String, parent: Identity): Identity =
    Identity(category, key, group, parent, isDestroyable = false)

  def createFor(category: String, key: String): Builder = Builder(category, key, null, null)

  /** A built identity is destroyable when its parent is. */
  final case class Builder(category: String, key: String, name: String, parent: Identity) {
    def withName(name: String): Builder = copy(name = name)
    def withParent(parent: Identity): Builder = copy(parent = parent)
    def build(): Identity = Identity(category, key, name, parent, parent != null && parent.isDestroyable)
  }
}

/** The key of a metric or an event, as a config entry gives it. */
final case class Descriptor(key: String)

object Descriptor {
  def fromConfig(config: com.typesafe.config.Config, name: String): Descriptor = Descriptor(config.getString(name))
}

/** The application's identity, the root of all others. */
final case class CinnamonMeta(identity: Identity)

object CinnamonMeta {
  def fromConfig(config: com.typesafe.config.Config): CinnamonMeta =
    CinnamonMeta(Identity.createFor("cinnamon", "application").withName(config.getString("cinnamon.application")).build())
}
