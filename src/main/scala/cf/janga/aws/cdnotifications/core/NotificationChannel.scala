/*
 * Maps channel names to the two known channel objects, ignoring case, and wraps any other name in
 * UNDEFINED, which keeps the text as given.
 */
package cf.janga.aws.cdnotifications.core

sealed trait NotificationChannel

case object NewrelicChannel extends NotificationChannel {
  override def toString = "newrelic"
}

case object EmailChannel extends NotificationChannel {
  override def toString = "email"
}

case class UNDEFINED(override val toString: String) extends NotificationChannel

object NotificationChannel {
  val all = Seq(NewrelicChannel, EmailChannel)

  private val byName = all.map(x => x.toString.toLowerCase() -> x).toMap

  /**
   * Never fails on unknown input: "Slack" yields UNDEFINED("Slack"), while "EMAIL" yields
   * EmailChannel.
   */
  def apply(value: String): NotificationChannel = fromString(value).getOrElse(UNDEFINED(value))

  def fromString(value: String): Option[NotificationChannel] = byName.get(value.toLowerCase)
}
