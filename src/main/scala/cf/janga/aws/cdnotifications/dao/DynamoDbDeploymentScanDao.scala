/*
 * Keeps the latest deployment scan for each registration in DynamoDB as a JSON string under one
 * attribute. Each item is keyed by the string form of the registration id. Reads and writes run
 * the blocking SDK calls inside a Future on the given execution context.
 */
package cf.janga.aws.cdnotifications.dao

import java.util.UUID

import cf.janga.aws.cdnotifications.core.JsonSerializers._
import cf.janga.aws.cdnotifications.core.DeploymentScan
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient
import com.amazonaws.services.dynamodbv2.document.{Item, DynamoDB}
import play.api.Logger
import play.api.libs.json.Json

import scala.concurrent.{ExecutionContext, Future}

class DynamoDbDeploymentScanDao(val client: AmazonDynamoDBClient) extends DeploymentScanDao {

  val dynamoDBClient = new DynamoDB(client)

  val deploymentScanAttributeKey = "deployment_scan"
  val logger = Logger(classOf[DynamoDbDeploymentScanDao])

  override def getLastScan(registrationId: UUID)(implicit executionContext: ExecutionContext): Future[Option[DeploymentScan]] =
    Future {
      val deploymentScansTable = dynamoDBClient.getTable(DeploymentScanDao.tableName)
      // The registration id's string form is looked up as the registration_id key; a missing item
      // comes back null, hence Option.
      val deploymentScanItem = Option(deploymentScansTable.getItem(
        DeploymentScanDao.primaryKey, registrationId.toString))
      deploymentScanItem.map { item =>
        val deploymentScanJson = item.getJSON(deploymentScanAttributeKey)
        // A stored value that does not fit the DeploymentScan format throws here and fails the
        // returned Future.
        Json.parse(deploymentScanJson).as[DeploymentScan]
      }
    }

  override def saveScan(deploymentScan: DeploymentScan)(implicit executionContext: ExecutionContext): Future[Unit] =
    Future {
      val deploymentScansTable = dynamoDBClient.getTable(DeploymentScanDao.tableName)
      val deploymentScanItem = new Item()
        .withPrimaryKey(DeploymentScanDao.primaryKey, deploymentScan.registrationId.toString)
        .withJSON(deploymentScanAttributeKey, Json.toJson(deploymentScan).toString())
      // putItem replaces any earlier item with the same registration id, which is why getLastScan
      // sees only the most recent scan saved.
      deploymentScansTable.putItem(deploymentScanItem)
    }
}
