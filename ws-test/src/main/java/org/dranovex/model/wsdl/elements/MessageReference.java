package org.dranovex.model.wsdl.elements;

import org.dranovex.model.XMLElement;

/**
 * An input, output or fault of an operation and the message it sends.
 */
public class MessageReference extends XMLElement {

  private Message message;

  public MessageReference(String name, String namespace, Message message) {
    super(name, namespace);
    this.message = message;
  }

  public Message getMessage() {
    return message;
  }
}
