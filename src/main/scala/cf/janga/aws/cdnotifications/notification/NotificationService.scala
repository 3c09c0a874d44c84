/*
 * Sends a notice about a finished deployment over one of two channels: email through Amazon SES,
 * or a form post to a New Relic deployment endpoint. Each service names the channel it serves, and
 * newDeployment acts only on the matching setup type. Any other setup is logged and answered with
 * an already completed Future of false.
 */
package cf.janga.aws.cdnotifications.notification

import scala.concurrent.{ ExecutionContext, Future }
import scala.util.control.NonFatal
import cf.janga.aws.cdnotifications.core.{ Deployment, NotificationSetup, EmailNotificationSetup, EmailChannel, NewrelicChannel, NewrelicNotificationSetup, NotificationChannel }
import play.api.libs.ws.WS
import play.api.Logger
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClient
import play.api.Play.current

/**
 * The implicit ExecutionContext runs the map and recover callbacks that turn the send result into
 * the Boolean.
 */
trait NotificationService {
  def notificationChannel: NotificationChannel
  def newDeployment(deployment: Deployment, notification: NotificationSetup)(implicit executionContext: ExecutionContext): Future[Boolean]
}

/**
 * A new SesEmailSender is built around the shared client on every call, and from is the sender of
 * every email.
 */
class SesNotificationService(sesClient: AmazonSimpleEmailServiceClient, from: String) extends NotificationService {
  private val logger = Logger(this.getClass)

  override val notificationChannel: NotificationChannel = EmailChannel

  override def newDeployment(deployment: Deployment, notificationSetup: NotificationSetup)(implicit executionContext: ExecutionContext): Future[Boolean] =
    notificationSetup match {
      case e: EmailNotificationSetup =>
        // stripMargin removes the leading pipes and indentation, leaving four plain lines.
        val body = s"""Deployment id: ${deployment.deploymentId}
          |Application: ${deployment.applicationName}
          |Revision: ${deployment.version}
          |Deployment group: ${deployment.deploymentGroup}""".stripMargin
        val subject = s"Deployment ${deployment.deploymentId} successful"
        new SesEmailSender(sesClient).sendEmail(from, e.emailAddress, subject, Some(body)).map {
          result =>
            logger.info(s"Sent email deployment notification for application ${deployment.applicationName}, deployment group ${deployment.deploymentGroup}")
            result
        }.recover {
          case NonFatal(e) =>
            logger.error(s"Error sending email deployment notification for application ${deployment.applicationName}, deployment group ${deployment.deploymentGroup}", e)
            false
        }
      // Any setup other than EmailNotificationSetup lands here without sending.
      case invalidNotification =>
        logger.error(s"Notification $invalidNotification not applicable for newrelic notifications")
        Future.successful(false)
    }
}

class NewRelicNotificationService(apiKey: String, apiUrl: String) extends NotificationService {
  private val logger = Logger(this.getClass)

  override val notificationChannel: NotificationChannel = NewrelicChannel

  override def newDeployment(deployment: Deployment, notification: NotificationSetup)(implicit executionContext: ExecutionContext): Future[Boolean] = {
    notification match {
      case n: NewrelicNotificationSetup =>
        // The keys are posted as form fields. app_name comes from the setup, not the deployment,
        // and the description carries the deployment group.
        val body = Map("deployment[app_name]" -> Seq(n.applicationName),
          "deployment[description]" -> Seq(deployment.deploymentGroup),
          "deployment[revision]" -> Seq(deployment.version))

        // Only status 201 counts as success; a 200 or 403, for example, logs the body and yields
        // false. A request that fails outright is not recovered, so the Future fails.
        WS.url(apiUrl).withHeaders("x-api-key" -> apiKey).post(body).map {
          response =>
            response.status match {
              case 201 =>
                logger.info(s"Sent newrelic deployment notification for application ${deployment.applicationName}, deployment group ${deployment.deploymentGroup}")
                true
              case otherCode =>
                logger.error(s"Error during newrelic deployment notification. Response code from newrelic was $otherCode. Response was:\n ${response.body}")
                false
            }
        }
      case invalidNotification =>
        logger.error(s"Notification $invalidNotification not applicable for newrelic notifications")
        Future.successful(false)
    }

  }
}
