/*
 * Holds per-channel notification settings: a New Relic application name, an email address, or a
 * description for an unknown type.
 */
package cf.janga.aws.cdnotifications.core

sealed trait NotificationSetup

case class NewrelicNotificationSetup(applicationName: String) extends NotificationSetup

case class EmailNotificationSetup(emailAddress: String) extends NotificationSetup

case class NotificationSetupUndefinedType(description: String) extends NotificationSetup
