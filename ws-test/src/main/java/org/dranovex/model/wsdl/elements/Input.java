package org.dranovex.model.wsdl.elements;

/**
 * The request of an operation.
 */
public class Input extends MessageReference {

  public Input(String name, String namespace, Message message) {
    super(name, namespace, message);
  }
}
