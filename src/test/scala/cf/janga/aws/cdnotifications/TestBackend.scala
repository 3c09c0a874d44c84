package cf.janga.aws.cdnotifications

import java.nio.file.{Files, Paths}
import java.time.Instant
import java.util.UUID

import play.api.Play
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsArray, JsObject, JsValue, Json}

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.io.Source

/**
 * One started application for all tests, scanning every second, against the stand-ins that
 * stubs/run.sh starts; and reads of what the stand-ins took.
 */
object TestBackend {
  private val deploymentsFile = Paths.get(sys.env("CODEDEPLOY_DATA"))
  Files.write(deploymentsFile, "[]".getBytes)

  lazy val application = {
    val app = new GuiceApplicationBuilder().configure("scan.frequency-seconds" -> 1).build()
    Play.start(app)
    app
  }

  lazy val backend = application.injector.instanceOf[Backend]

  def await[T](future: Future[T]): T = Await.result(future, 20.seconds)

  def eventually(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + 20000
    while (!condition) {
      assert(System.currentTimeMillis < deadline, "condition not met in 20 seconds")
      Thread.sleep(200)
    }
  }

  def uniqueName(prefix: String) = s"$prefix-${UUID.randomUUID()}"

  def s3Revision(key: String) = Json.obj("revisionType" -> "S3", "s3Location" -> Json.obj("bucket" -> "builds", "key" -> key))

  /** Adds a deployment created now to the CodeDeploy stand-in's data, or replaces the one with its id; gives its create time. */
  def putDeployment(id: String, application: String, group: String, status: String, revision: JsObject): Long = synchronized {
    val deployments = Json.parse(Files.readAllBytes(deploymentsFile)).as[Seq[JsObject]].filterNot(d => (d \ "id").as[String] == id)
    val createTime = Instant.now
    val deployment = Json.obj("id" -> id, "application" -> application, "group" -> group, "status" -> status,
      "createTime" -> createTime.toString, "revision" -> revision)
    Files.write(deploymentsFile, Json.toJson(deployments :+ deployment).toString.getBytes)
    createTime.toEpochMilli
  }

  private def getJson(url: String): JsValue = Json.parse(Source.fromURL(url).mkString)

  /** The form fields of each post the New Relic stand-in took. */
  def newRelicPosts: Seq[JsValue] = getJson(sys.env("NEWRELIC_API_URL")).as[JsArray].value

  /** The emails the SES stand-in took. */
  def emails: Seq[JsValue] = (getJson(sys.env("SES_ENDPOINT") + "/store") \ "emails").as[JsArray].value
}
