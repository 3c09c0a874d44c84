/*
 * Declares the registration storage contract, together with the table name and key attribute
 * shared by the DynamoDB implementation and the table setup.
 */
package cf.janga.aws.cdnotifications.dao

import cf.janga.aws.cdnotifications.core.{NewRegistration, Registration, RegistrationPatch}

import scala.concurrent.{ExecutionContext, Future}

object RegistrationDao {
  val tableName = "cd-notifications-registrations"
  val primaryKey = "registration_id"
}

trait RegistrationDao {

  def getRegistrations(implicit executionContext: ExecutionContext): Future[Seq[Registration]]

  def saveRegistration(newRegistration: NewRegistration)(implicit executionContext: ExecutionContext): Future[Registration]

  /**
   * In the DynamoDB implementation, None means no registration with the patch's id was found.
   */
  def updateRegistration(registrationPatch: RegistrationPatch)(implicit executionContext: ExecutionContext): Future[Option[Registration]]
}
