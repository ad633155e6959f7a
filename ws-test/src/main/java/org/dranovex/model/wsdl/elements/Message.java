package org.dranovex.model.wsdl.elements;

import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;

/**
 * A WSDL message. Its structure is the schema element its part names: the element a SOAP body or
 * fault detail holds.
 */
public class Message extends XMLElement {

  private XMLComplexElement structure;

  public Message(String name, String namespace, XMLComplexElement structure) {
    super(name, namespace);
    this.structure = structure;
  }

  public XMLComplexElement getStructure() {
    return structure;
  }
}
