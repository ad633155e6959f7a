/*
 * Holds the input, output and faults that the WSDL reader finds for one operation of a port type.
 */
package org.dranovex.model.wsdl.elements;

import java.util.ArrayList;
import java.util.List;

import org.dranovex.model.XMLElement;

/**
 * An operation of a port type, shown by its name.
 */
public class Operation extends XMLElement {

  private Input input;

  private Output output;

  private List<XMLElement> faultList = new ArrayList<XMLElement>();

  public Operation(String name, String namespace, Input input, Output output) {
    super(name, namespace);
    this.input = input;
    this.output = output;
  }

  public Input getInput() {
    return input;
  }

  public Output getOutput() {
    return output;
  }

  /**
   * Returns the list itself, not a copy, so faults are added through it.
   */
  public List<XMLElement> getFaultList() {
    return faultList;
  }
}
