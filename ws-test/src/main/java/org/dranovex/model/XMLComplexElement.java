package org.dranovex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An element with child elements, or with a text value when it has none. A schema structure is
 * made of these; generated data also holds {@link XMLCollectionElement}s for repeated elements.
 */
public class XMLComplexElement extends XMLElement {

  private List<XMLElement> elements = new ArrayList<XMLElement>();

  private String value = "";

  public XMLComplexElement(String name, String namespace) {
    super(name, namespace);
  }

  public List<XMLElement> getXMLElements() {
    return elements;
  }

  public void addXMLElement(XMLElement element) {
    elements.add(element);
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
