/*
 * Immutable records that tie a CodeDeploy application name to its notification setups, some also
 * carrying a UUID.
 */
package cf.janga.aws.cdnotifications.core

import java.util.UUID

/**
 * Has no id field, unlike the two classes below.
 */
case class NewRegistration(codedeployApplicationName: String, notifications: Seq[NotificationSetup])
case class Registration(codedeployApplicationName: String, id: UUID, notifications: Seq[NotificationSetup])
case class RegistrationPatch(codedeployApplicationName: String, registrationId: UUID, notifications: Seq[NotificationSetup])
