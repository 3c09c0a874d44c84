/*
 * Serves the registration JSON endpoints: list all registrations, create one, and replace one by
 * id. Both write actions parse the body as JSON and validate it into a NewRegistration through
 * withNewRegistration before touching the DAO. A body that fails validation gets a 400 with the
 * errors and never reaches storage. DAO futures are mapped to results on the injected execution
 * context.
 */
package cf.janga.aws.cdnotifications.controllers

import java.util.UUID
import javax.inject.Inject

import cf.janga.aws.cdnotifications.core.JsonSerializers._
import cf.janga.aws.cdnotifications.core.{NewRegistration, RegistrationPatch}
import cf.janga.aws.cdnotifications.dao.RegistrationDao
import play.api.libs.json.{JsError, JsValue, Json}
import play.api.mvc.{Action, Controller, Request, Result}

import scala.concurrent.{ExecutionContext, Future}

class RegistrationController @Inject()(registrationDao: RegistrationDao)(implicit executionContext: ExecutionContext)
  extends Controller {

  def getRegistrations = Action.async {
    registrationDao.getRegistrations.map(registrations => Ok(Json.toJson(registrations)))
  }

  def saveRegistration = Action.async(parse.json) { request =>
    withNewRegistration(request) { newRegistration =>
      // The DAO returns the stored registration, including the id it generated, which is what the
      // client gets back.
      registrationDao.saveRegistration(newRegistration).map(registration => Ok(Json.toJson(registration)))
    }
  }

  /**
   * The id comes from the path and the rest from the body. A None from the DAO means no
   * registration had that id, which gives a 404.
   */
  def updateRegistration(id: UUID) = Action.async(parse.json) { request =>
    withNewRegistration(request) { newRegistration =>
      registrationDao.updateRegistration(RegistrationPatch(newRegistration.codedeployApplicationName, id, newRegistration.notifications))
        .map(_.fold(NotFound: Result)(registration => Ok(Json.toJson(registration))))
    }
  }

  /**
   * JsResult.fold passes validation errors to the first branch and a valid NewRegistration to the
   * action.
   */
  private def withNewRegistration(request: Request[JsValue])(action: NewRegistration => Future[Result]): Future[Result] =
    request.body.validate[NewRegistration].fold(
      errors => Future.successful(BadRequest(JsError.toJson(errors))),
      action)
}
