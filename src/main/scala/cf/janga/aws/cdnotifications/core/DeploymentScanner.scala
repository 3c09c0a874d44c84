/*
 * Runs deployment scans in a chain of one-shot timers, with each scan scheduling the next one the
 * given number of seconds after its own future completes or its call throws. Because of this, the
 * wait is counted from the end of one scan rather than from its start.
 */
package cf.janga.aws.cdnotifications.core

import java.util.concurrent.TimeUnit

import akka.actor.{ActorSystem, Cancellable}
import play.api.Logger

import scala.concurrent.ExecutionContext
import scala.concurrent.duration.Duration
import scala.util.control.NonFatal

object DeploymentScannerScheduler {
  private val system = ActorSystem("cloudformation-notifications")

  def schedule(schedulingFrequency: Long, deploymentScanManager: DeploymentScanManager)(implicit executionContext: ExecutionContext): Cancellable = {
    system.scheduler.scheduleOnce(Duration(schedulingFrequency, TimeUnit.SECONDS), new DeploymentScanner(schedulingFrequency, deploymentScanManager))
  }
}

class DeploymentScanner(schedulingFrequency: Long, deploymentScanManager: DeploymentScanManager)(implicit executionContext: ExecutionContext) extends Runnable {

  private val logger = Logger("DeploymentScanner")

  override def run(): Unit = {
    try {
      logger.info(s"Starting deployment scan...")
      val startTime = System.currentTimeMillis()
      // recover logs a failed scan and turns it into a success, so the map below reschedules after
      // both outcomes.
      deploymentScanManager.scanDeployments recover {
        case NonFatal(e) => logger.error(s"Error during deployment scan; re-scheduling...", e)
      } map { f =>
        logger.info(s"Deployment scan finished in ${System.currentTimeMillis() - startTime}ms")
        DeploymentScannerScheduler.schedule(schedulingFrequency, deploymentScanManager)
      }
    } catch {
      // Catches exceptions thrown before any future exists, and reschedules here so the loop does
      // not stop.
      case NonFatal(e) =>
        logger.error(s"Error during deployment scan; re-scheduling...", e)
        DeploymentScannerScheduler.schedule(schedulingFrequency, deploymentScanManager)
    }

  }
}
