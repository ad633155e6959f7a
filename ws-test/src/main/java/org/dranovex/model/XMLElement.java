package org.dranovex.model;

/**
 * A named XML element. The namespace is null for an element the schema leaves unqualified, which
 * is then written without a prefix.
 */
public class XMLElement {

  private String name;

  private String namespace;

  /**
   * -1 stands for "unbounded".
   */
  private int maxOccurs = 1;

  public XMLElement(String name, String namespace) {
    this.name = name;
    this.namespace = namespace;
  }

  public String getName() {
    return name;
  }

  public String getNamespace() {
    return namespace;
  }

  public void setMaxOccurs(int maxOccurs) {
    this.maxOccurs = maxOccurs;
  }

  /**
   * True when the element may occur more than once.
   */
  public boolean isRepeated() {
    return maxOccurs != 1;
  }

  @Override
  public String toString() {
    return name;
  }
}
