/*
 * Wires the application together at start-up. Guice builds Backend eagerly, so its constructor
 * runs as the application starts, and the same Backend supplies the RegistrationDao that the
 * controller gets injected. Backend builds the DynamoDB, CodeDeploy and SES clients against
 * configured endpoints and sets up the tables before any DAO exists. It then builds the DAOs, the
 * deployment service and both notification services, and hands all of them to a scan manager,
 * which it schedules last. All of this happens in the constructor, so a missing configuration key
 * fails start-up.
 */
package cf.janga.aws.cdnotifications

import javax.inject.{Inject, Singleton}

import cf.janga.aws.cdnotifications.core.{DeploymentScanManager, DeploymentScannerScheduler, DeploymentService, S3ZipFileLocationRevisionParser}
import cf.janga.aws.cdnotifications.dao._
import cf.janga.aws.cdnotifications.notification.{NewRelicNotificationService, SesNotificationService}
import com.amazonaws.services.codedeploy.AmazonCodeDeployClient
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClient
import com.google.inject.{AbstractModule, Provides}
import play.api.Configuration

import scala.concurrent.ExecutionContext

/**
 * Enabled in application.conf: starts the back end with the application and hands its
 * registration DAO to the controller.
 */
class Module extends AbstractModule {
  /**
   * Eager binding builds Backend while the injector starts. The tables and the scheduled scan
   * therefore come up before any request reaches the controller.
   */
  override def configure(): Unit = bind(classOf[Backend]).asEagerSingleton()

  /**
   * Backend is a singleton, so every injected RegistrationDao is this one Backend's DAO instance,
   * the same one the scan manager reads.
   */
  @Provides
  def registrationDao(backend: Backend): RegistrationDao = backend.registrationDao
}

/**
 * Joins the parts as the application starts: the AWS clients, the tables, the DAOs, the
 * notification services and the scheduled deployment scan.
 */
@Singleton
class Backend @Inject()(configuration: Configuration)(implicit executionContext: ExecutionContext) {
  private val settings = configuration.underlying

  /**
   * Each client's endpoint comes from configuration, so each service can be pointed at a different
   * host, as the tests do.
   */
  val dynamoDbClient = new AmazonDynamoDBClient()
  dynamoDbClient.setEndpoint(settings.getString("aws.dynamodb.endpoint"))
  val codeDeployClient = new AmazonCodeDeployClient()
  codeDeployClient.setEndpoint(settings.getString("aws.codedeploy.endpoint"))
  val sesClient = new AmazonSimpleEmailServiceClient()
  sesClient.setEndpoint(settings.getString("aws.ses.endpoint"))

  // Table setup must run before the DAOs below start using the tables. The controller test shows
  // that running it against existing tables keeps their data.
  DynamoSetup.setupDynamoTables(dynamoDbClient)

  val registrationDao = new DynamoDbRegistrationDao(dynamoDbClient)
  val deploymentScanDao = new DynamoDbDeploymentScanDao(dynamoDbClient)
  val deploymentNotificationsDao = new DynamoDbDeploymentNotificationsDao(dynamoDbClient)
  val deploymentService = new DeploymentService(codeDeployClient, new S3ZipFileLocationRevisionParser)
  val sesNotificationService = new SesNotificationService(sesClient, settings.getString("ses.from"))
  val newRelicNotificationService =
    new NewRelicNotificationService(settings.getString("newrelic.api-key"), settings.getString("newrelic.api-url"))
  /**
   * Both notification services go to the manager, and each registration's setups are matched
   * against them.
   */
  val deploymentScanManager = new DeploymentScanManager(deploymentService, registrationDao, deploymentScanDao,
    deploymentNotificationsDao, Seq(sesNotificationService, newRelicNotificationService))

  // Scheduling comes after every dependency exists. The interval is in seconds, and the tests set
  // it to 1.
  DeploymentScannerScheduler.schedule(settings.getLong("scan.frequency-seconds"), deploymentScanManager)
}
