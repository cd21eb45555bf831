/*
 * Runs persistent actors with the agent's hooks called by hand, in the order the agent would call
 * them. main builds config with per-path entity settings, then creates the system and the Agent
 * and resolves the recovery permitter before it starts any actor. Each actor's constructor reads
 * the shared agent field, so that field must be set first. Messages travel in an Envelope that
 * carries the context from actorTold. actorReceived and actorCompleted wrap each command, and the
 * persist hooks wrap each write. usedPermits tracks how many actors are between preStart and
 * RecoveryCompleted, for permit status reports.
 */
package example

import akka.actor.{ ActorRef, ActorSystem, Identify, Props }
import akka.pattern.ask
import akka.persistence.journal.Tagged
import akka.persistence.{ Persistence, PersistentActor, RecoveryCompleted }
import akka.util.Timeout
import com.typesafe.config.ConfigFactory

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Runs two accounts and an audit log as real persistent actors, with the module's hooks called
 * where the agent would call them, then prints the metrics.
 */
object Example {
  /** Akka's envelope, which carries the agent's context of a told message. */
  final case class Envelope(message: AnyRef, toldContext: AnyRef)
  final case class Deposit(amount: Int)
  final case class Withdraw(amount: Int)
  final case class Moved(amount: Int)
  final case class Logged(text: String)

  /**
   * Assigned in main; it must be set before any actor is created, since Instrumented reads it
   * during construction.
   */
  var agent: Agent = _
  var permitter: ActorRef = _
  /**
   * Rises in preStart and falls on RecoveryCompleted, so it counts actors still recovering.
   */
  val usedPermits = new java.util.concurrent.atomic.AtomicInteger

  /** The agent's hooks inside a persistent actor. */
  abstract class Instrumented extends PersistentActor {
    override def persistenceId: String = self.path.name
    // Runs in the constructor body, so the instruments attach before preStart calls the permit
    // hooks.
    agent.actors.actorCreated(self, context.dispatcher.asInstanceOf[akka.dispatch.MessageDispatcher])

    override def preStart(): Unit = {
      // The before-hook's context goes straight to the after-hook; no permit is actually awaited
      // here.
      agent.persistence.afterRequestRecoveryPermit(self, agent.persistence.beforeRequestRecoveryPermit(self))
      permits(usedPermits.incrementAndGet())
    }
    override def postStop(): Unit = agent.actors.actorStopped(self)

    override def receiveRecover: Receive = {
      case RecoveryCompleted =>
        agent.persistence.recoveryDone(self)
        permits(usedPermits.decrementAndGet())
      case _ =>
    }

    override def receiveCommand: Receive = {
      case Envelope(message, told) =>
        val received = agent.actors.actorReceived(self, message, sender(), told)
        handle(message, told)
        // Runs when handle returns, which can be before the persist callback has replied.
        agent.actors.actorCompleted(self, message, sender(), received)
    }

    def handle(message: AnyRef, told: AnyRef): Unit

    def persistWithHooks(event: AnyRef)(reply: => Any): Unit = {
      val called = agent.persistence.persistEventCalled(self, event, null)
      persist(event) { _ =>
        agent.persistence.persistEventWritten(self, event, called)
        // reply is by-name and is evaluated only in the callback, so a balance changes only after
        // its event is written; Akka keeps the original sender here.
        sender() ! reply
      }
    }

    /**
     * Reports the configured maximum, the current count and zero pending actors.
     */
    private def permits(used: Int): Unit = agent.persistence.recoveryPermitterStatus(
      permitter, context.system.settings.config.getInt("akka.persistence.max-concurrent-recoveries"), used, 0)
  }

  /** A withdrawal waits in the stash until there is money. */
  class Account extends Instrumented {
    var balance = 0
    var waiting = List.empty[(AnyRef, AnyRef)]

    def handle(message: AnyRef, told: AnyRef): Unit = message match {
      // Withdraw(30) at balance 0 is stashed; after Deposit(100) it is unstashed and replies 70.
      case Withdraw(amount) if amount > balance =>
        waiting ::= message -> told
        agent.actors.actorStashed(self, message, sender(), told)
        stash()
      case Withdraw(amount) =>
        persistWithHooks(Moved(-amount)) { balance -= amount; balance }
      case Deposit(amount) =>
        persistWithHooks(Moved(amount)) { balance += amount; balance }
        // waiting mirrors the stash, so each message gets an unstash hook with its own told
        // context before the list is cleared.
        waiting.foreach { case (stashed, told) => agent.actors.actorUnstashed(self, stashed, told, unstashAll = true) }
        waiting = Nil
        unstashAll()
    }
  }

  class Audit extends Instrumented {
    def handle(message: AnyRef, told: AnyRef): Unit =
      // Tags the event "audit" and replies "logged".
      persistWithHooks(Tagged(Logged(message.toString), Set("audit")))("logged")
  }

  def main(args: Array[String]): Unit = {
    // Every /user actor reports by class with command types; audit overrides this to report by
    // tag, which fits its "audit" actor tag.
    val config = ConfigFactory.parseString("""
      cinnamon.akka.persistence.entities {
        "/user/*" { report-by = class, command-type = on }
        "/user/audit" { report-by = tag }
      }""").withFallback(ConfigFactory.load())
    val system = ActorSystem("example", config)
    implicit val timeout: Timeout = 5.seconds
    agent = new Agent(system)
    Persistence(system)
    // Loading the Persistence extension first starts the permitter system actor that is resolved
    // here.
    permitter = Await.result(system.actorSelection("/system/recoveryPermitter").resolveOne(), 5.seconds)
    agent.actors.actorCreated(permitter, null)

    // Waits until the actor is created, so that its instruments are attached before it is told anything.
    def start(props: Props, name: String): ActorRef = {
      val ref = system.actorOf(props, name)
      Await.result(ref ? Identify(name), 5.seconds)
      ref
    }
    val alice = start(Props[Account](), "alice")
    val bob = start(Props[Account](), "bob")
    val audit = start(Props[Audit]().withActorTags("audit"), "audit")
    def send(to: ActorRef, message: AnyRef): Any =
      Await.result(to ? Envelope(message, agent.actors.actorTold(to, message, null)), 5.seconds)

    // Not awaited, so the deposit can arrive while this withdrawal is stashed.
    val withdrawal = alice ? Envelope(Withdraw(30), agent.actors.actorTold(alice, Withdraw(30), null))
    send(alice, Deposit(100))
    println(s"alice: ${Await.result(withdrawal, 5.seconds)}, bob: ${send(bob, Deposit(20))}, audit: ${send(audit, "closed")}")
    // The in-memory journal never fails; this is what the agent reports when a journal does.
    agent.persistence.persistFailed(audit, new IllegalStateException("journal unavailable"), Logged("lost"), 2, null)

    system.stop(bob)
    // Gives bob's postStop time to call actorStopped before the shutdown hook runs.
    Thread.sleep(200)
    agent.actors.systemShutdown(system)
    Await.result(system.terminate(), 5.seconds)
  }
}
