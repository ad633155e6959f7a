package org.dranovex.asaf.example;

import aQute.bnd.annotation.component.Component;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

import org.dranovex.asaf.core.AppWebService;

/**
 * A web service that the program publishes at http://localhost:1129/ws/GreetingService (the port
 * is the "webservicePort" setting) while this module is started.
 */
@WebService
@Component(provide = AppWebService.class)
public class GreetingService extends AppWebService {

  /**
   * Answers with a greeting made from the name.
   */
  @WebMethod
  public String greet(@WebParam(name = "name") String name) {
    return "Hello, " + name + "!";
  }

  /**
   * Divides two whole numbers; a divisor of 0 gives the declared DivisionFault.
   */
  @WebMethod
  public int divide(@WebParam(name = "dividend") int dividend, @WebParam(name = "divisor") int divisor)
      throws DivisionFault {
    if (divisor == 0) {
      throw new DivisionFault("Cannot divide " + dividend + " by zero", dividend);
    }
    return dividend / divisor;
  }
}
