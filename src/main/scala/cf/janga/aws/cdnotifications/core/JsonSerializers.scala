/*
 * Play JSON readers and writers for UUIDs, Joda date-times and the deployment notification and
 * registration types. For each domain type, a jsObject helper builds the JSON object and the
 * implicit Writes only delegates to it. The implicit Reads for composite types are built with
 * functional combinators and depend on the UUID, channel and notification-setup Reads defined
 * here. A notification setup is stored as an object under a wrapper key that names its kind.
 */
package cf.janga.aws.cdnotifications.core

import java.util.UUID

import org.joda.time.DateTime

object JsonSerializers {

  import play.api.libs.json._

  /**
    * Json Formatting for UUID
    */
  implicit val jsonReadsUUID: Reads[UUID] = __.read[String].map(UUID.fromString)

  /**
   * Writes the canonical hyphenated form from toString, which the UUID reader above parses back.
   */
  implicit val jsonWritesUUID = new Writes[UUID] {
    def writes(x: UUID) = JsString(x.toString)
  }

  /**
    * JSON Formatting for Joda [[DateTime]]
    */

  import org.joda.time.format.ISODateTimeFormat

  /**
   * The parser accepts looser ISO-8601 forms, including date-only text, while the writer below
   * always prints the full date-time with milliseconds and offset, so a round trip keeps the
   * instant but not always the same text.
   */
  implicit val jsonReadsJodaDateTime = __.read[String].map { str =>
    ISODateTimeFormat.dateTimeParser().parseDateTime(str)
  }

  implicit val jsonWritesJodaDateTime = new Writes[DateTime] {
    def writes(x: DateTime): JsString = {
      val str = ISODateTimeFormat.dateTime().print(x)
      JsString(str)
    }
  }

  /**
    * JSON Formatting for the notification and registration types
    */
  import play.api.libs.functional.syntax._

  // Accepts either a bare string or an object with a "value" field
  implicit val jsonReadsCodedeployNotificationsNotificationChannel: Reads[NotificationChannel] = new Reads[NotificationChannel] {
    // Both shapes are accepted, so a channel read here can come from a bare string or from the
    // object form its writer emits.
    def reads(js: JsValue): JsResult[NotificationChannel] = js match {
      case JsString(value) => JsSuccess(NotificationChannel(value))
      // Any non-string value, such as a number or array, has no "value" field, so the lookup fails
      // and that JsError is passed through.
      case _ => (js \ "value").validate[String] match {
        case JsSuccess(v, _) => JsSuccess(NotificationChannel(v))
        case err @ JsError(_) => err
      }
    }
  }

  /**
   * Always emits the object form, never a bare string.
   */
  def jsObjectNotificationChannel(obj: NotificationChannel) = Json.obj(
    "value" -> JsString(obj.toString)
  )

  implicit def jsonWritesCodedeployNotificationsNotificationChannel: Writes[NotificationChannel] = new Writes[NotificationChannel] {
    def writes(obj: NotificationChannel) = {
      jsObjectNotificationChannel(obj)
    }
  }

  /**
   * All three fields are required; "notification_channel" goes through the channel reader, so it
   * may be a string or an object.
   */
  implicit def jsonReadsCodedeployNotificationsDeploymentNotification: Reads[DeploymentNotification] = (
    (__ \ "deployment_id").read[String] and
    (__ \ "notification_channel").read[NotificationChannel] and
    (__ \ "notification_time").read[Long]
  )(DeploymentNotification.apply _)

  /**
   * The channel is written as a bare string here, unlike the channel writer's object form; the
   * reader accepts both shapes.
   */
  def jsObjectDeploymentNotification(obj: DeploymentNotification) = Json.obj(
    "deployment_id" -> JsString(obj.deploymentId),
    "notification_channel" -> JsString(obj.notificationChannel.toString),
    "notification_time" -> JsNumber(obj.notificationTime)
  )

  implicit def jsonWritesCodedeployNotificationsDeploymentNotification: Writes[DeploymentNotification] = new Writes[DeploymentNotification] {
    def writes(obj: DeploymentNotification) = {
      jsObjectDeploymentNotification(obj)
    }
  }
  /**
   * "registration_id" must be a string that the UUID reader can parse.
   */
  implicit def jsonReadsCodedeployNotificationsDeploymentScan: Reads[DeploymentScan] = (
    (__ \ "registration_id").read[UUID] and
    (__ \ "scan_time").read[Long]
  )(DeploymentScan.apply _)

  def jsObjectDeploymentScan(obj: DeploymentScan) = Json.obj(
    "registration_id" -> JsString(obj.registrationId.toString),
    "scan_time" -> JsNumber(obj.scanTime)
  )

  implicit def jsonWritesCodedeployNotificationsDeploymentScan: Writes[DeploymentScan] = new Writes[DeploymentScan] {
    def writes(obj: DeploymentScan) = {
      jsObjectDeploymentScan(obj)
    }
  }
  /**
   * Each element of "notifications" is decoded by the setup reader further down; one bad element
   * makes the whole registration fail.
   */
  implicit def jsonReadsCodedeployNotificationsNewRegistration: Reads[NewRegistration] = (
    (__ \ "codedeploy_application_name").read[String] and
    (__ \ "notifications").read[Seq[NotificationSetup]]
  )(NewRegistration.apply _)

  def jsObjectNewRegistration(obj: NewRegistration) = Json.obj(
    "codedeploy_application_name" -> JsString(obj.codedeployApplicationName),
    "notifications" -> Json.toJson(obj.notifications)
  )

  implicit def jsonWritesCodedeployNotificationsNewRegistration: Writes[NewRegistration] = new Writes[NewRegistration] {
    def writes(obj: NewRegistration) = {
      jsObjectNewRegistration(obj)
    }
  }
  implicit def jsonReadsCodedeployNotificationsNewrelicNotification: Reads[NewrelicNotificationSetup] =
    (__ \ "application_name").read[String].map(x => NewrelicNotificationSetup(x))

  implicit def jsonReadsCodedeployNotificationsEmailNotification: Reads[EmailNotificationSetup] =
    (__ \ "email_address").read[String].map(x => EmailNotificationSetup(x))

  def jsObjectNewrelicNotification(obj: NewrelicNotificationSetup) = Json.obj(
    "application_name" -> JsString(obj.applicationName)
  )

  def jsObjectEmailNotificationSetup(obj: EmailNotificationSetup) = Json.obj(
    "email_address" -> JsString(obj.emailAddress)
  )

  /**
   * The combinator passes values to Registration.apply in field order, so this order must match
   * its parameters: name, id, notifications.
   */
  implicit def jsonReadsCodedeployNotificationsRegistration: Reads[Registration] = (
    (__ \ "codedeploy_application_name").read[String] and
    (__ \ "id").read[UUID] and
    (__ \ "notifications").read[Seq[NotificationSetup]]
  )(Registration.apply _)

  def jsObjectRegistration(obj: Registration) = Json.obj(
    "codedeploy_application_name" -> JsString(obj.codedeployApplicationName),
    "id" -> JsString(obj.id.toString),
    "notifications" -> Json.toJson(obj.notifications)
  )

  implicit def jsonWritesCodedeployNotificationsRegistration: Writes[Registration] = new Writes[Registration] {
    def writes(obj: Registration) = {
      jsObjectRegistration(obj)
    }
  }
  /**
   * The New Relic wrapper is tried first, so an object with both keys becomes a New Relic setup.
   * If neither key is present, the email branch's error is returned.
   */
  implicit def jsonReadsCodedeployNotificationsNotification: Reads[NotificationSetup] =
    (__ \ "newrelic_notification").read[NewrelicNotificationSetup].map[NotificationSetup](identity) orElse
      (__ \ "email_notification").read[EmailNotificationSetup].map[NotificationSetup](identity)

  /**
   * Each setup is wrapped under the same key the reader above checks, so written output reads back
   * as the same subtype.
   */
  def jsObjectNotification(obj: NotificationSetup) = obj match {
    case x: NewrelicNotificationSetup => Json.obj(
      "newrelic_notification" -> jsObjectNewrelicNotification(x)
    )
    case x: EmailNotificationSetup => Json.obj(
      "email_notification" -> jsObjectEmailNotificationSetup(x)
    )
  }

  /**
   * Found implicitly by Json.toJson on the notifications sequences in the registration writers.
   */
  implicit def jsonWritesCodedeployNotificationsNotification: Writes[NotificationSetup] = new Writes[NotificationSetup] {
    def writes(obj: NotificationSetup) = jsObjectNotification(obj)
  }
}
