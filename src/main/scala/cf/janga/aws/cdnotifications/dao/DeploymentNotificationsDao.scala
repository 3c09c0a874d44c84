/*
 * Names the DynamoDB table and keys for deployment notifications, and declares an asynchronous get
 * and save of one notification per deployment and channel.
 */
package cf.janga.aws.cdnotifications.dao

import cf.janga.aws.cdnotifications.core.{DeploymentNotification, NotificationChannel}
import scala.concurrent.{ExecutionContext, Future}

object DeploymentNotificationsDao {
  val tableName = "cd-notifications-deployment-notifications"
  /**
   * Together with sortKey this forms a composite key, so there is one item per deployment and
   * channel.
   */
  val primaryKey = "deployment_id"
  val sortKey = "notification_channel"
}

trait DeploymentNotificationsDao {
  def getNotification(deploymentId: String, notificationChannel: NotificationChannel)(implicit executionContext: ExecutionContext): Future[Option[DeploymentNotification]]
  def saveNotification(notification: DeploymentNotification)(implicit executionContext: ExecutionContext): Future[Unit]
}
