/*
 * Names the DynamoDB table and key for deployment scans, and declares an asynchronous read and
 * write of the one scan kept per registration id.
 */
package cf.janga.aws.cdnotifications.dao

import cf.janga.aws.cdnotifications.core.DeploymentScan
import java.util.UUID
import scala.concurrent.{ExecutionContext, Future}

object DeploymentScanDao {
  val tableName = "cd-notifications-deployment-scans"
  val primaryKey = "registration_id"
}

trait DeploymentScanDao {
  def getLastScan(registrationId: UUID)(implicit executionContext: ExecutionContext): Future[Option[DeploymentScan]]
  def saveScan(deploymentScan: DeploymentScan)(implicit executionContext: ExecutionContext): Future[Unit]
}
