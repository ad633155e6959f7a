package org.dranovex.model.wsdl.elements;

import java.util.ArrayList;
import java.util.List;

/**
 * The operations of a WSDL's port types.
 */
public class Definitions {

  private List<Operation> operations = new ArrayList<Operation>();

  public List<Operation> getOperations() {
    return operations;
  }
}
