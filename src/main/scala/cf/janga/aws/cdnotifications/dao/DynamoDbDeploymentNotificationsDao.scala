/*
 * Stores deployment notifications in DynamoDB as a JSON string attribute on an item keyed by
 * deployment id and channel name. Both methods run the blocking SDK calls inside a Future on the
 * caller's execution context, so SDK and JSON errors surface as a failed Future. Reading and
 * writing share the JsonSerializers formats, so stored items read back only while those formats
 * agree.
 */
package cf.janga.aws.cdnotifications.dao

import cf.janga.aws.cdnotifications.core.JsonSerializers._
import cf.janga.aws.cdnotifications.core.{DeploymentNotification, NotificationChannel}
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient
import com.amazonaws.services.dynamodbv2.document.{DynamoDB, Item}
import play.api.Logger
import play.api.libs.json.Json

import scala.concurrent.{ExecutionContext, Future}

class DynamoDbDeploymentNotificationsDao(val client: AmazonDynamoDBClient)
  extends DeploymentNotificationsDao {
  val dynamoDBClient = new DynamoDB(client)
  val logger = Logger(classOf[DynamoDbDeploymentNotificationsDao])
  val deploymentNotificationAttribute = "deployment_notification"

  override def getNotification(deploymentId: String, notificationChannel: NotificationChannel)(implicit executionContext: ExecutionContext): Future[Option[DeploymentNotification]] = Future {
    val deploymentNotificationsTable = dynamoDBClient.getTable(DeploymentNotificationsDao.tableName)
    // The channel's toString must match the sort key that saveNotification writes. getItem returns
    // null when no item exists, hence the Option.
    val deploymentNotificationItem = Option(deploymentNotificationsTable.getItem(
      DeploymentNotificationsDao.primaryKey, deploymentId,
      DeploymentNotificationsDao.sortKey, notificationChannel.toString))
    deploymentNotificationItem.map { item =>
      val deploymentNotificationJson = item.getJSON(deploymentNotificationAttribute)
      // Throws if the stored JSON does not fit the DeploymentNotification format, which fails the
      // returned Future.
      Json.parse(deploymentNotificationJson).as[DeploymentNotification]
    }
  }

  override def saveNotification(notification: DeploymentNotification)(implicit executionContext: ExecutionContext): Future[Unit] = Future {
    val deploymentNotificationsTable = dynamoDBClient.getTable(DeploymentNotificationsDao.tableName)
    val deploymentNotificationItem = new Item()
      .withPrimaryKey(
        DeploymentNotificationsDao.primaryKey, notification.deploymentId,
        DeploymentNotificationsDao.sortKey, notification.notificationChannel.toString)
      .withJSON(deploymentNotificationAttribute, Json.toJson(notification).toString())
    // putItem replaces any existing item with the same deployment and channel, so saving again
    // overwrites the earlier notification.
    deploymentNotificationsTable.putItem(deploymentNotificationItem)
  }
}
