package org.dranovex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The occurrences of a repeated element. Each item is data generated from the element's structure,
 * which the collection keeps to make new items.
 */
public class XMLCollectionElement extends XMLElement {

  private XMLComplexElement structure;

  private List<XMLElement> elements = new ArrayList<XMLElement>();

  public XMLCollectionElement(XMLComplexElement structure) {
    super(structure.getName(), structure.getNamespace());
    this.structure = structure;
  }

  public XMLComplexElement getStructure() {
    return structure;
  }

  public List<XMLElement> getXMLElements() {
    return elements;
  }
}
