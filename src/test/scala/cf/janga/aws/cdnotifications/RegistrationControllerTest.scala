/*
 * Tests the registration endpoints through Play's router on the shared application from
 * TestBackend, sending JSON built by registrationBody. The tests check four things. A POST echoes
 * the body plus a generated UUID id, and the listing contains the result. A PUT replaces the
 * registration by id, and an unknown id gets a 404. A body that does not validate gets a 400 on
 * both POST and PUT. Running table setup again keeps stored registrations.
 */
package cf.janga.aws.cdnotifications

import java.util.UUID

import cf.janga.aws.cdnotifications.TestBackend._
import cf.janga.aws.cdnotifications.dao.DynamoSetup
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsObject, JsValue, Json}
import play.api.test.FakeRequest
import play.api.test.Helpers._

class RegistrationControllerTest {

  private def call(method: String, path: String, body: JsValue) =
    // The router returns None when no route matches, and get then fails the test.
    route(application, FakeRequest(method, path).withJsonBody(body)).get

  private def registrationBody(name: String, emailAddress: String) = Json.obj(
    "codedeploy_application_name" -> name,
    "notifications" -> Json.arr(
      Json.obj("newrelic_notification" -> Json.obj("application_name" -> s"$name-prod")),
      Json.obj("email_notification" -> Json.obj("email_address" -> emailAddress))))

  private def listed: Seq[JsValue] = contentAsJson(route(application, FakeRequest(GET, "/registrations")).get).as[Seq[JsValue]]

  @Test
  def postSavesRegistrationThatGetLists(): Unit = {
    val name = uniqueName("shop")
    val saved = call(POST, "/registrations", registrationBody(name, "ops@example.com"))
    assertEquals(OK, status(saved))
    val registration = contentAsJson(saved)
    // UUID.fromString throws if the id is not a UUID, which fails the test.
    UUID.fromString((registration \ "id").as[String])
    // With the id removed, the response must equal the request, so no field is lost or renamed on
    // the round trip.
    assertEquals(registrationBody(name, "ops@example.com"), registration.as[JsObject] - "id")

    assertTrue(listed.contains(registration))
  }

  @Test
  def putReplacesRegistrationAndAnswers404ForUnknownId(): Unit = {
    val name = uniqueName("shop")
    val id = (contentAsJson(call(POST, "/registrations", registrationBody(name, "ops@example.com"))) \ "id").as[String]

    val updated = call(PUT, s"/registrations/$id", registrationBody(name, "dev@example.com"))
    assertEquals(OK, status(updated))
    assertEquals(registrationBody(name, "dev@example.com") + ("id" -> Json.toJson(id)), contentAsJson(updated))
    // Exactly one listed entry has this id, and it is the updated one, so PUT replaced the
    // registration.
    assertEquals(Seq(contentAsJson(updated)), listed.filter(r => (r \ "id").as[String] == id))

    // A random UUID matches no stored registration, so the DAO gives None and the controller
    // answers 404.
    assertEquals(NOT_FOUND, status(call(PUT, s"/registrations/${UUID.randomUUID()}", registrationBody(name, "dev@example.com"))))
  }

  @Test
  def bodyThatIsNoRegistrationGets400(): Unit = {
    // The notification entry uses neither of the known keys, so validation fails.
    val body = Json.obj("codedeploy_application_name" -> "shop", "notifications" -> Json.arr(Json.obj("sms" -> "1")))
    val posted = call(POST, "/registrations", body)
    assertEquals(BAD_REQUEST, status(posted))
    // The validation errors are returned in the body, and they mention the expected
    // email_notification key.
    assertTrue(contentAsString(posted).contains("email_notification"))
    assertEquals(BAD_REQUEST, status(call(PUT, s"/registrations/${UUID.randomUUID()}", body)))
  }

  @Test
  def setupAgainstExistingTablesKeepsThem(): Unit = {
    val id = (contentAsJson(call(POST, "/registrations", registrationBody(uniqueName("shop"), "ops@example.com"))) \ "id").as[String]
    // Sets up the tables again while they already hold the registration just posted.
    DynamoSetup.setupDynamoTables(backend.dynamoDbClient)
    assertTrue(listed.exists(r => (r \ "id").as[String] == id))
  }
}
