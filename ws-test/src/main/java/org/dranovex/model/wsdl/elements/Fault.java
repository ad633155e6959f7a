package org.dranovex.model.wsdl.elements;

/**
 * A fault an operation declares, named as in the WSDL.
 */
public class Fault extends MessageReference {

  public Fault(String name, String namespace, Message message) {
    super(name, namespace, message);
  }
}
