/*
 * Data records: a deployment's notification channel and time, and a registration's scan time.
 */
package cf.janga.aws.cdnotifications.core

import java.util.UUID

case class DeploymentNotification(deploymentId: String, notificationChannel: NotificationChannel, notificationTime: Long)

case class DeploymentScan(registrationId: UUID, scanTime: Long)
