/*
 * End-to-end tests of deployment scanning against the running application from TestBackend.
 * Deployments are written into the CodeDeploy data file, and notifications are read back from the
 * New Relic and SES endpoints. Every test uses uniqueName, so its records, posts and emails can be
 * told apart from other tests. The first two tests rely on the scheduled one-second scan over
 * saved registrations. The others build their own DeploymentScanManager over a registration that
 * is never saved, so the scheduled scan never sees it, and they call scanDeployments directly.
 */
package cf.janga.aws.cdnotifications

import java.util.UUID

import cf.janga.aws.cdnotifications.TestBackend._
import cf.janga.aws.cdnotifications.core._
import cf.janga.aws.cdnotifications.dao.RegistrationDao
import cf.janga.aws.cdnotifications.notification.{NewRelicNotificationService, NotificationService}
import com.amazonaws.services.codedeploy.AmazonCodeDeployClient
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

class DeploymentScanTest {

  /**
   * Saving through the DAO puts the registration in the table the scheduled scan reads. Its New
   * Relic name and email address derive from the name, which postsOf and emailsOf rely on.
   */
  private def register(name: String): Registration = await(backend.registrationDao.saveRegistration(NewRegistration(name,
    Seq(NewrelicNotificationSetup(s"$name-prod"), EmailNotificationSetup(s"$name@example.com")))))

  /**
   * None until a scan for this registration has been saved.
   */
  private def lastScanTime(registration: Registration): Option[Long] =
    await(backend.deploymentScanDao.getLastScan(registration.id)).map(_.scanTime)

  private def postsOf(applicationName: String): Seq[JsValue] =
    newRelicPosts.filter(post => (post \ "deployment[app_name]").as[String] == s"$applicationName-prod")

  private def emailsOf(deploymentId: String): Seq[JsValue] =
    emails.filter(email => (email \ "subject").as[String] == s"Deployment $deploymentId successful")

  /** A scan manager over one registration that is kept out of the table the scheduled scan reads. */
  private def scanManager(registration: Registration, services: Seq[NotificationService],
                          deploymentService: DeploymentService = backend.deploymentService) = {
    // Lists only the given registration. Saving or updating through it throws NotImplementedError,
    // so the manager here must only list.
    val registrations = new RegistrationDao {
      def getRegistrations(implicit ec: ExecutionContext) = Future.successful(Seq(registration))
      def saveRegistration(newRegistration: NewRegistration)(implicit ec: ExecutionContext) = ???
      def updateRegistration(registrationPatch: RegistrationPatch)(implicit ec: ExecutionContext) = ???
    }
    // Shares the real scan and notification DAOs, so what this manager records is what
    // lastScanTime and getNotification read.
    new DeploymentScanManager(deploymentService, registrations, backend.deploymentScanDao,
      backend.deploymentNotificationsDao, services)
  }

  @Test
  def scheduledScanNotifiesEachNewSucceededDeploymentOnceOnEachChannel(): Unit = {
    val registrations = Seq(register(uniqueName("shop")), register(uniqueName("blog")))
    // Waits for a first scan of both registrations, so the deployments put next fall into a later
    // scan window.
    eventually(registrations.forall(lastScanTime(_).isDefined))
    registrations.foreach { registration =>
      val name = registration.codedeployApplicationName
      putDeployment(s"d-$name", name, "prod-group", "Succeeded", s3Revision("builds/app-42.zip"))
    }

    registrations.foreach { registration =>
      val name = registration.codedeployApplicationName
      eventually(postsOf(name).nonEmpty && emailsOf(s"d-$name").nonEmpty)
      // The expected post carries revision app-42, which is the key builds/app-42.zip without its
      // directory and .zip extension.
      assertEquals(Json.obj("apiKey" -> sys.env("NEWRELIC_API_KEY"), "deployment[app_name]" -> s"$name-prod",
        "deployment[description]" -> "prod-group", "deployment[revision]" -> "app-42"), postsOf(name).head)
      val email = emailsOf(s"d-$name").head
      assertEquals(Json.arr(s"$name@example.com"), (email \ "destination" \ "to").get)
      assertEquals(s"Deployment id: d-$name\nApplication: $name\nRevision: app-42\nDeployment group: prod-group",
        (email \ "body" \ "text").as[String])
      // The email delivery must also be recorded under EmailChannel for this deployment.
      assertEquals(Some(EmailChannel),
        await(backend.deploymentNotificationsDao.getNotification(s"d-$name", EmailChannel)).map(_.notificationChannel))
    }

    val scanTime = lastScanTime(registrations.head).get
    // Waits until the saved scan time is more than 1.5 s past the one read above, so further scans
    // have run over the same deployments. Each count must still be one.
    eventually(lastScanTime(registrations.head).get > scanTime + 1500)
    registrations.foreach { registration =>
      val name = registration.codedeployApplicationName
      assertEquals(1, postsOf(name).size)
      assertEquals(1, emailsOf(s"d-$name").size)
    }
  }

  @Test
  def deploymentInProgressKeepsScanWindowWhoseDeploymentsAreNotifiedOnce(): Unit = {
    val registration = register(uniqueName("shop"))
    val name = registration.codedeployApplicationName
    eventually(lastScanTime(registration).isDefined)
    // The running deployment's create time is kept to check the scan window against it.
    val createTime = putDeployment(s"d-running-$name", name, "test-group", "InProgress", s3Revision("builds/app-8.zip"))
    putDeployment(s"d-done-$name", name, "prod-group", "Succeeded", s3Revision("builds/app-7.zip"))

    // The succeeded deployment is notified even while the other one is still in progress.
    eventually(postsOf(name).nonEmpty)
    val windowStart = lastScanTime(registration).get
    // 2.5 s spans more than two one-second scans. An unchanged scan time shows the window was not
    // advanced while a deployment is in progress.
    Thread.sleep(2500)
    assertEquals(Some(windowStart), lastScanTime(registration))
    // The kept window starts before the running deployment, so that deployment stays inside it.
    assertTrue(windowStart < createTime)
    assertEquals(1, postsOf(name).size)
    assertEquals(1, emailsOf(s"d-done-$name").size)

    // Putting the same id replaces the deployment, now with status Succeeded.
    putDeployment(s"d-running-$name", name, "test-group", "Succeeded", s3Revision("builds/app-8.zip"))
    // Rescanning the kept window posts app-8 once and does not post app-7 again.
    eventually(postsOf(name).map(post => (post \ "deployment[revision]").as[String]) == Seq("app-7", "app-8"))
    // Once nothing is in progress, the window moves past the deployment.
    eventually(lastScanTime(registration).get > createTime)
  }

  @Test
  def deploymentServiceTakesRevisionFromS3FileNameAndFlagsGroupsInProgress(): Unit = {
    val name = uniqueName("shop")
    val start = System.currentTimeMillis
    putDeployment(s"d-zip-$name", name, "prod", "Succeeded", s3Revision("builds/app-42.zip"))
    putDeployment(s"d-top-$name", name, "prod", "Succeeded", s3Revision("app-43.zip"))
    putDeployment(s"d-dir-$name", name, "prod", "Succeeded", s3Revision("builds.zip/app-44"))
    putDeployment(s"d-git-$name", name, "prod", "Succeeded", Json.obj("revisionType" -> "GitHub"))
    putDeployment(s"d-failed-$name", name, "prod", "Failed", s3Revision("builds/app-45.zip"))
    putDeployment(s"d-queued-$name", name, "test", "Queued", s3Revision("builds/app-46.zip"))

    // Queries the window from the test's start until now.
    val groups = await(backend.deploymentService.getLatestDeployments(name, start, System.currentTimeMillis))

    // The expectations show the revision rules. Only a .zip key inside a directory is shortened:
    // app-42. A top-level app-43.zip and builds.zip/app-44 stay as written. A GitHub revision
    // gives N/A. The failed deployment is left out. The queued test group gives an empty entry
    // flagged as in progress.
    assertEquals(Set(
      DeploymentGroupDeployments(Seq(
        Deployment(name, "app-42", "prod", s"d-zip-$name"),
        Deployment(name, "app-43.zip", "prod", s"d-top-$name"),
        Deployment(name, "builds.zip/app-44", "prod", s"d-dir-$name"),
        Deployment(name, "N/A", "prod", s"d-git-$name")), inProgressDeployments = false),
      DeploymentGroupDeployments(Seq.empty, inProgressDeployments = true)), groups.toSet)
    // A window that ends before these deployments were created yields no successful deployments.
    assertEquals(Seq.empty, await(backend.deploymentService.getLatestDeployments(name, start - 60000, start - 1)).flatMap(_.successful))
  }

  @Test
  def setupWithoutNotificationServiceIsSkipped(): Unit = {
    val name = uniqueName("shop")
    val registration = Registration(name, UUID.randomUUID(), Seq(NewrelicNotificationSetup(s"$name-prod"),
      EmailNotificationSetup(s"$name@example.com"), NotificationSetupUndefinedType("sms")))
    // Saving a scan first sets the window start just before the deployment is created.
    await(backend.deploymentScanDao.saveScan(DeploymentScan(registration.id, System.currentTimeMillis)))
    putDeployment(s"d-$name", name, "prod-group", "Succeeded", s3Revision("builds/app-42.zip"))

    // The registration has an email setup and an sms setup, but only the New Relic service is
    // passed in.
    await(scanManager(registration, Seq(backend.newRelicNotificationService)).scanDeployments)

    assertEquals(1, postsOf(name).size)
    // No service matched the email setup, so nothing is sent and nothing is recorded for that
    // channel.
    assertEquals(None, await(backend.deploymentNotificationsDao.getNotification(s"d-$name", EmailChannel)))
    assertEquals(Seq.empty, emailsOf(s"d-$name"))
  }

  @Test
  def failedLookupOrNotificationKeepsScanWindowUntilDeploymentIsNotified(): Unit = {
    val name = uniqueName("shop")
    val registration = Registration(name, UUID.randomUUID(), Seq(NewrelicNotificationSetup(s"$name-prod")))
    val scan = DeploymentScan(registration.id, System.currentTimeMillis)
    await(backend.deploymentScanDao.saveScan(scan))
    putDeployment(s"d-$name", name, "prod-group", "Succeeded", s3Revision("builds/app-42.zip"))
    val unreachableCodeDeploy = new AmazonCodeDeployClient()
    // Nothing listens on port 1, so every call to this endpoint fails.
    unreachableCodeDeploy.setEndpoint("http://localhost:1")
    val failingLookup = new DeploymentService(unreachableCodeDeploy, new S3ZipFileLocationRevisionParser)
    val unreachableNewRelic = new NewRelicNotificationService("key", "http://localhost:1/deployments.xml")

    // A failed deployment lookup still lets the scan complete, but the scan time stays at the
    // saved window start.
    await(scanManager(registration, Seq(backend.newRelicNotificationService), failingLookup).scanDeployments)
    assertEquals(Some(scan.scanTime), lastScanTime(registration))

    // A failed notification fails the scan. No notification is recorded, and the window is kept.
    assertTrue(Try(await(scanManager(registration, Seq(unreachableNewRelic)).scanDeployments)).isFailure)
    assertEquals(None, await(backend.deploymentNotificationsDao.getNotification(s"d-$name", NewrelicChannel)))
    assertEquals(Some(scan.scanTime), lastScanTime(registration))

    // With working services, the kept window yields exactly one post.
    await(scanManager(registration, Seq(backend.newRelicNotificationService)).scanDeployments)
    assertEquals(1, postsOf(name).size)
  }
}
