/*
 * Stores registrations in one DynamoDB table, one item per registration, keyed by its UUID string,
 * with the whole Registration kept as JSON in a single attribute. Each operation runs its blocking
 * table calls inside a Future on the caller's execution context. Saving assigns a fresh UUID.
 * Updating rewrites the item only when an item with the patch's id already exists, and otherwise
 * yields None.
 */
package cf.janga.aws.cdnotifications.dao

import java.util.UUID

import cf.janga.aws.cdnotifications.core.JsonSerializers
import cf.janga.aws.cdnotifications.core.{NewRegistration, Registration, RegistrationPatch}
import cf.janga.aws.cdnotifications.dao.RegistrationDao._
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient
import com.amazonaws.services.dynamodbv2.document.{Item, PrimaryKey, DynamoDB}
import play.api.Logger
import play.api.libs.json.Json

import scala.concurrent.{ExecutionContext, Future}
import scala.collection.JavaConverters._

/**
 * Dynamo Db backed persistence for [[Registration]]s
 * @param client Dynamo Db client
 */
class DynamoDbRegistrationDao(val client: AmazonDynamoDBClient) extends RegistrationDao {

  /**
   * Document-API wrapper over the client; every method looks the table up through it on each call.
   */
  val dynamoDBClient = new DynamoDB(client)

  val newrelicNotificationApplicationNameAttribute = "application_name"
  val registrationAttribute = "registration"

  val logger = Logger(classOf[DynamoDbRegistrationDao])

  override def getRegistrations(implicit executionContext: ExecutionContext): Future[Seq[Registration]] = {
    import JsonSerializers._
    Future {
      val registrationsTable = dynamoDBClient.getTable(tableName)
      val scanResult = registrationsTable.scan()
      val items = scanResult.iterator()
      // The scan iterator is lazy and fetches result pages as it goes; toList forces it inside the
      // Future, so all table reads happen there rather than in the caller.
      items.asScala.map { item =>
        val registrationId = UUID.fromString(item.getString(primaryKey))
        val registrationJson = item.getJSON(registrationAttribute)
        // The registration id comes back from the parsed JSON, not from the key attribute.
        Json.parse(registrationJson).as[Registration]
      }.toList
    }
  }

  override def saveRegistration(newRegistration: NewRegistration)
                               (implicit executionContext: ExecutionContext) : Future[Registration] = {
    import JsonSerializers._
    Future {
      val registrationsTable = dynamoDBClient.getTable(tableName)
      val registrationId = UUID.randomUUID()
      val registration = Registration(newRegistration.codedeployApplicationName, registrationId, newRegistration.notifications)
      val registrationItem =
        // The JSON attribute holds the full registration, including its id, so reads need only
        // this attribute.
        new Item().withPrimaryKey(primaryKey, registrationId.toString).withJSON(registrationAttribute, Json.toJson(registration).toString())
      registrationsTable.putItem(registrationItem)
      registration
    }
  }

  override def updateRegistration(registrationPatch: RegistrationPatch)(implicit executionContext: ExecutionContext): Future[Option[Registration]] = {
    import JsonSerializers._
    Future {
      val registrationsTable = dynamoDBClient.getTable(tableName)
      // getItem returns null when no item has this key; wrapping it in Option turns that case into
      // None with no write.
      Option(registrationsTable.getItem(new PrimaryKey(primaryKey, registrationPatch.registrationId.toString))).map { existingRegistrationItem =>
        val registration = Registration(registrationPatch.codedeployApplicationName, registrationPatch.registrationId, registrationPatch.notifications)
        val registrationItem =
          new Item()
            .withPrimaryKey(primaryKey, registrationPatch.registrationId.toString)
            .withJSON(registrationAttribute, Json.toJson(registration).toString())
        // putItem replaces the whole item, so the stored JSON becomes exactly the patch's fields
        // and nothing from the existing item is kept.
        registrationsTable.putItem(registrationItem)
        registration
      }
    }
  }
}
