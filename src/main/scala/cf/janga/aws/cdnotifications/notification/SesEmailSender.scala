package cf.janga.aws.cdnotifications.notification

import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClient
import com.amazonaws.services.simpleemail.model.{Body, Content, Destination, Message, SendEmailRequest}

import scala.concurrent.{ExecutionContext, Future}

class SesEmailSender(sesClient: AmazonSimpleEmailServiceClient) {

  /**
   * Sends one email through SES. The Future yields true once SES has accepted it, and fails on
   * any SES error.
   */
  def sendEmail(from: String, to: String, subject: String, textBody: Option[String])
               (implicit executionContext: ExecutionContext): Future[Boolean] = Future {
    val body = new Body()
    textBody.foreach(text => body.setText(new Content(text)))
    sesClient.sendEmail(new SendEmailRequest(from, new Destination().withToAddresses(to), new Message(new Content(subject), body)))
    true
  }
}
