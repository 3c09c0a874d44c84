/*
 * Looks up an application's deployment groups in AWS CodeDeploy and, for each group, reports which
 * deployments succeeded within a time window and whether any are still pending.
 * getLatestDeployments lists the groups and, for each one, calls two private helpers. Each helper
 * sends its own listDeployments request with the same create-time range and a different status
 * filter. For each successful deployment the service fetches its details, and an S3 revision key
 * is turned into a version string by DeploymentRevisionParser.
 */
package cf.janga.aws.cdnotifications.core

import java.util.Date

import com.amazonaws.services.codedeploy.AmazonCodeDeployClient
import com.amazonaws.services.codedeploy.model.{DeploymentStatus, GetDeploymentRequest, ListDeploymentGroupsRequest, ListDeploymentsRequest, TimeRange}
import play.api.Logger

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}

case class Deployment(applicationName: String, version: String, deploymentGroup: String, deploymentId: String)

/**
 * inProgressDeployments is true when the group has at least one Created, InProgress or Queued
 * deployment created within the same window.
 */
case class DeploymentGroupDeployments(successful: Seq[Deployment], inProgressDeployments: Boolean)

class DeploymentService(amazonCodeDeployClient: AmazonCodeDeployClient, deploymentRevisionParser: DeploymentRevisionParser) {

  val logger = Logger(this.getClass)
  /**
   * Matched against the revision type; revisions of any other type get the version "N/A".
   */
  private val S3RevisionType = "S3"

  /**
   * startTime and endTime are epoch milliseconds passed to java.util.Date. The client calls block
   * on the Future's thread, so an exception from any of them fails the whole Future. Results
   * follow the order in which the groups are returned.
   */
  def getLatestDeployments(applicationName: String, startTime: Long, endTime: Long)
                          (implicit executionContext: ExecutionContext): Future[Seq[DeploymentGroupDeployments]] = Future {

    logger.info(s"Getting latest deployments for application $applicationName, between $startTime and $endTime")

    val listDeploymentGroupsResult =
      amazonCodeDeployClient.listDeploymentGroups(new ListDeploymentGroupsRequest().withApplicationName(applicationName))

    listDeploymentGroupsResult.getDeploymentGroups.asScala.map(deploymentGroup => {
      val successfulDeployments = getSuccessfulDeployments(applicationName, deploymentGroup, startTime, endTime)
      val deploymentsInProgress = areThereDeploymentsInProgress(applicationName, deploymentGroup, startTime, endTime)

      DeploymentGroupDeployments(successfulDeployments, deploymentsInProgress)
    })
  }

  private def areThereDeploymentsInProgress(applicationName: String, deploymentGroup: String, startTime: Long,
                                            endTime: Long)(implicit executionContext: ExecutionContext): Boolean = {

    val listDeploymentsRequest =
      new ListDeploymentsRequest().
        withApplicationName(applicationName).
        withCreateTimeRange(new TimeRange().withEnd(new Date(endTime)).withStart(new Date(startTime))).
        withIncludeOnlyStatuses(DeploymentStatus.Created, DeploymentStatus.InProgress, DeploymentStatus.Queued).
        withDeploymentGroupName(deploymentGroup)

    val deployments = amazonCodeDeployClient.listDeployments(listDeploymentsRequest)
    logger.info(s"Found ${deployments.getDeployments.size} deployments in progress")

    !deployments.getDeployments.isEmpty
  }

  private def getSuccessfulDeployments(applicationName: String, deploymentGroup: String, startTime: Long,
                                       endTime: Long)(implicit executionContext: ExecutionContext): Seq[Deployment] = {

    val listDeploymentsRequest =
      new ListDeploymentsRequest().
        withApplicationName(applicationName).
        withCreateTimeRange(new TimeRange().withEnd(new Date(endTime)).withStart(new Date(startTime))).
        withIncludeOnlyStatuses(DeploymentStatus.Succeeded).
        withDeploymentGroupName(deploymentGroup)

    val deployments = amazonCodeDeployClient.listDeployments(listDeploymentsRequest)

    logger.info(s"Got ${deployments.getDeployments.size} deployments for application $applicationName and " +
      s"deployment group $deploymentGroup")

    // Each listed ID costs one more getDeployment call, so a group with 3 successes makes 4
    // requests here.
    deployments.getDeployments.asScala.toSeq.map(deploymentId => {
      val getDeploymentResult = amazonCodeDeployClient.getDeployment(new GetDeploymentRequest().withDeploymentId(deploymentId))

      val deploymentInfo = getDeploymentResult.getDeploymentInfo
      val version =
        deploymentInfo.getRevision.getRevisionType match {
          case S3RevisionType => {
            val s3Location = deploymentInfo.getRevision.getS3Location

            // When the parser yields None, the raw S3 key itself becomes the version.
            deploymentRevisionParser.parseRevision(s3Location.getKey).getOrElse(s3Location.getKey)
          }
          case _ => "N/A"
        }

      // The group name comes from the fetched deployment info, not from the deploymentGroup
      // argument.
      Deployment(applicationName, version, deploymentInfo.getDeploymentGroupName, deploymentId)
    })
  }
}
