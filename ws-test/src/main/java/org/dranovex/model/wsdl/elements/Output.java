package org.dranovex.model.wsdl.elements;

/**
 * The answer of an operation; empty for a one-way operation.
 */
public class Output extends MessageReference {

  public Output(String name, String namespace, Message message) {
    super(name, namespace, message);
  }

  /**
   * True when the operation sends no answer.
   */
  public boolean isEmpty() {
    return getMessage() == null;
  }
}
