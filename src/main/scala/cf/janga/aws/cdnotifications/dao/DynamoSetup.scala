/*
 * Creates the DynamoDB tables the DAOs rely on when they are absent. setupDynamoTables makes three
 * tables in turn: registrations and deployment scans with only a string hash key, and deployment
 * notifications with a string hash key plus a string range key. Each creation waits until its
 * table is active before the next one starts, so the call blocks until every table it created is
 * usable.
 */
package cf.janga.aws.cdnotifications.dao

import java.util

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient
import com.amazonaws.services.dynamodbv2.document.DynamoDB
import com.amazonaws.services.dynamodbv2.model._
import play.api.Logger

object DynamoSetup {

  private val logger: Logger = Logger("DynamoSetup")

  /**
   * Sets up relevant Dynamo tables needed for the app
   * @param client Underlying dynamo client
   */
  def setupDynamoTables(client: AmazonDynamoDBClient) = {

    val dynamoDB: DynamoDB = new DynamoDB(client)

    createTable(dynamoDB, RegistrationDao.tableName, RegistrationDao.primaryKey, ScalarAttributeType.S)
    createDeploymentNotificationsTable(dynamoDB)
    createTable(dynamoDB, DeploymentScanDao.tableName, DeploymentScanDao.primaryKey, ScalarAttributeType.S)
  }

  /**
   * The sort key is passed in as a RANGE schema element; createTable also declares it as a string
   * attribute.
   */
  private def createDeploymentNotificationsTable(dynamoDB: DynamoDB) = {
    val sortKey = new KeySchemaElement(DeploymentNotificationsDao.sortKey, KeyType.RANGE)
    createTable(
      dynamoDB,
      DeploymentNotificationsDao.tableName,
      DeploymentNotificationsDao.primaryKey,
      ScalarAttributeType.S,
      Some(sortKey)
    )
  }

  private def createTable(dynamoDb: DynamoDB,
                  tableName: String,
                  primaryKey: String,
                  primaryKeyType: ScalarAttributeType,
                  sortKeyOption: Option[KeySchemaElement] = None): Unit = {
    if (tableExists(dynamoDb, tableName)) {
      logger.info(s"Table $tableName already exists")
    } else {
      logger.info(s"Table $tableName doesn't exist. Creating...")
      // The hash key goes first in the key schema, and the optional range key is appended after
      // it.
      val keySchemaList = new util.ArrayList[KeySchemaElement]()
      keySchemaList.add(new KeySchemaElement(primaryKey, KeyType.HASH))
      sortKeyOption.foreach(keySchemaList.add(_))
      val req = new CreateTableRequest(tableName, keySchemaList)
      // Each new table gets one read and one write capacity unit.
      req.setProvisionedThroughput(new ProvisionedThroughput(1L, 1L))
      val definitions = new util.ArrayList[AttributeDefinition]()
      definitions.add(new AttributeDefinition(primaryKey, primaryKeyType))
      // Every attribute named in the key schema needs a matching definition; sort keys are always
      // typed as strings here.
      sortKeyOption.foreach { sortKey =>
        definitions.add(new AttributeDefinition(sortKey.getAttributeName, ScalarAttributeType.S))
      }
      req.setAttributeDefinitions(definitions)
      dynamoDb.createTable(req)
      // Wait for it to become active
      val table = dynamoDb.getTable(tableName)
      table.waitForActive()
      logger.info(s"Table $tableName created and active")
    }
  }

  private def tableExists(dynamoDbClient: DynamoDB, tableName: String): Boolean = {
    try {
      // describe() throws ResourceNotFoundException for a missing table, which is mapped to false;
      // a non-null description means the table exists.
      Option(dynamoDbClient.getTable(tableName).describe()).fold(ifEmpty = {
        false
      })(tableDescription => {
        true
      })
    } catch {
      case rne: ResourceNotFoundException => false
    }
  }
}
