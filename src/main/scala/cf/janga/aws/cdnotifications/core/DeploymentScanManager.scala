/*
 * Each registration gets a scan that sends a notification for every successful deployment since
 * its last recorded scan time, then records the new scan time. scanDeployments runs the
 * registrations concurrently, but each one goes through getDeployments, notifyDeployments and
 * saveScans in that order. At construction, notification services are indexed by channel name, and
 * getService picks a channel from the setup's type. doNotifyDeployment checks the saved
 * notification records, so a time window that is scanned again does not resend a notification on a
 * channel that already has one.
 */
package cf.janga.aws.cdnotifications.core

import java.util.UUID

import cf.janga.aws.cdnotifications.dao.{DeploymentNotificationsDao, DeploymentScanDao, RegistrationDao}
import cf.janga.aws.cdnotifications.notification.NotificationService
import play.api.Logger

import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

/**
* Manages the scanning of deployments
  * @param deploymentService API for accessing deployment details
  * @param registrationDao API for accessing registration entries
  * @param deploymentScanDao API for accessing deployment scan entries
  * @param deploymentNotificationsDao API for accessing deployment notification entries
  * @param notificationServices Notification services
  */
class DeploymentScanManager(deploymentService: DeploymentService,
                            registrationDao: RegistrationDao,
                            deploymentScanDao: DeploymentScanDao,
                            deploymentNotificationsDao: DeploymentNotificationsDao,
                            notificationServices: Seq[NotificationService]) {

  /**
   * Keyed by the channel's toString. If two services report the same channel, put overwrites, so
   * the later one in the sequence wins.
   */
  private val notificationServicesMap = mutable.Map[String, NotificationService]()

  notificationServices.foreach { notificationService =>
    notificationServicesMap.put(notificationService.notificationChannel.toString, notificationService)
  }

  private val logger = Logger(classOf[DeploymentScanManager])

  /**
   * The returned future fails if any registration's scan fails, because Future.sequence fails as
   * soon as one of its futures fails.
   */
  def scanDeployments(implicit executionContext: ExecutionContext) : Future[Unit] = {
    registrationDao.getRegistrations.flatMap { registrations =>
      Future.sequence {
        registrations.map { registration =>
          logger.info(s"Starting deployment scan for application ${registration.codedeployApplicationName}...")

          // This end time is taken before the last scan is read. With no previous scan, the start
          // also becomes this value, so the first window is empty (for example start = end = 1000)
          // and only sets the scan time.
          val scanEndTime = System.currentTimeMillis

          for {
            scanStartTime <- deploymentScanDao.getLastScan(registration.id).map(_.fold(scanEndTime)(_.scanTime))

            deploymentGroupDeployments <- getDeployments(registration, scanStartTime, scanEndTime)

            // Only each group's successful deployments are notified, flattened into one list
            // across groups.
            _ <- notifyDeployments(registration, deploymentGroupDeployments.flatMap(_.successful))

            // This runs only after every notification succeeds. If any send or save fails, the
            // for-comprehension fails, the scan time stays where it was, and the same window is
            // scanned again next time.
            _ <- saveScans(registration.id, deploymentGroupDeployments, scanStartTime, scanEndTime)
          } yield {
            logger.info(s"Deployment scan for application ${registration.codedeployApplicationName} finished")
          }

        }
      }
    }.map(_ => ())
  }

  private def getDeployments(registration: Registration, scanStartTime: Long, scanEndTime: Long)
                            (implicit executionContext: ExecutionContext)= {
    deploymentService
      .getLatestDeployments(registration.codedeployApplicationName,
        scanStartTime,
        scanEndTime)
      .recover {
      // A lookup failure yields one empty group flagged in progress, so the scan still completes but
      // keeps scanStartTime, and the next scan covers the window again.
      case NonFatal(e) =>
        logger.error(s"Failed getting deployments for ${registration.codedeployApplicationName}", e)
        Seq(DeploymentGroupDeployments(Seq.empty, inProgressDeployments = true))
    }
  }

  // While deployments are still in progress the scan start time is kept, so the next scan covers them again
  private def saveScans(registrationId: UUID,
                        deploymentGroupDeployments: Seq[DeploymentGroupDeployments],
                        scanStartTime: Long,
                        scanEndTime: Long)(implicit executionContext: ExecutionContext) : Future[Unit] = {
    // For example, groups flagged [false, true] save scanStartTime, and only [false, false] moves
    // the scan time forward to scanEndTime.
    if (deploymentGroupDeployments.exists(_.inProgressDeployments)) {
      deploymentScanDao.saveScan(DeploymentScan(registrationId, scanStartTime))
    } else {
      deploymentScanDao.saveScan(DeploymentScan(registrationId, scanEndTime))
    }
  }

  private def notifyDeployments(registration: Registration, deployments: Seq[Deployment])
                               (implicit executionContext: ExecutionContext) : Future[Unit] = {
    Future.sequence {
      // One future for each deployment and setup pair, so 2 deployments with 2 setups give 4
      // notification attempts running concurrently.
      for {
        deployment <- deployments
        notification <- registration.notifications
      } yield {

        getService(notification) match {
          case None =>
            // A setup with no matching service is logged and counted as success, so the other
            // notifications and the scan save still go ahead.
            logger.error(s"Did not find a notification service for notification ${notification.getClass.getName}")
            Future.successful(())
          case Some(notificationService) =>
            doNotifyDeployment(registration, deployment, notification, notificationService)
        }
      }
    }.map(_ => ())
  }

  private def getService(notification: NotificationSetup): Option[NotificationService] = {
    notification match {
      case _: NewrelicNotificationSetup => notificationServicesMap.get(NewrelicChannel.toString)
      case _: EmailNotificationSetup => notificationServicesMap.get(EmailChannel.toString)
      // Any other setup type has no channel and is reported by the caller as missing.
      case _ => None
    }
  }

  // Deployments already notified on the service's channel are skipped
  private def doNotifyDeployment(registration: Registration,
                                 deployment: Deployment,
                                 notification: NotificationSetup,
                                 notificationService: NotificationService)
                                (implicit executionContext: ExecutionContext): Future[Unit] = {
    deploymentNotificationsDao.getNotification(deployment.deploymentId, notificationService.notificationChannel).flatMap {
      case Some(_) => Future.successful(())
      case None =>
        // The timestamp is taken before sending, but the record is saved only after newDeployment
        // succeeds, so a failed send leaves no record and is tried again on a later scan.
        val notificationTime = System.currentTimeMillis()
        notificationService.newDeployment(deployment, notification).flatMap { _ =>
          deploymentNotificationsDao.saveNotification(DeploymentNotification(
            deployment.deploymentId,
            notificationService.notificationChannel ,
            notificationTime
          ))
        }
    }
  }

}
