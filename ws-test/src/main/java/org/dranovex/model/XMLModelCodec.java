package org.dranovex.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.dranovex.model.util.XMLModelUtils;

/**
 * Writes element data as DOM elements and reads it back. Elements with a namespace get the given
 * prefix, declared where the namespace changes; unqualified ones get no prefix. Reading matches
 * elements by local name.
 */
public class XMLModelCodec {

  /**
   * Appends the data to the document as its root element.
   */
  public void encode(Document doc, XMLComplexElement data, String prefix) {
    if (prefix.endsWith(":")) {
      prefix = prefix.substring(0, prefix.length() - 1);
    }
    doc.appendChild(encodeElement(doc, data, prefix, null));
  }

  private Element encodeElement(Document doc, XMLComplexElement data, String prefix, String scope) {
    String namespace = data.getNamespace();
    Element element;
    if (namespace == null) {
      element = doc.createElementNS(null, data.getName());
    } else {
      element = doc.createElementNS(namespace, prefix + ":" + data.getName());
      if (!namespace.equals(scope)) {
        element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, namespace);
        scope = namespace;
      }
    }
    if (data.getXMLElements().isEmpty()) {
      element.setTextContent(data.getValue());
    }
    for (XMLElement child : data.getXMLElements()) {
      if (child instanceof XMLCollectionElement) {
        for (XMLElement item : ((XMLCollectionElement)child).getXMLElements()) {
          element.appendChild(encodeElement(doc, (XMLComplexElement)item, prefix, scope));
        }
      } else {
        element.appendChild(encodeElement(doc, (XMLComplexElement)child, prefix, scope));
      }
    }
    return element;
  }

  /**
   * Fills the data from the element that holds it. A repeated element gets one item for each
   * occurrence found; an element not found keeps its value.
   */
  public void decode(Node node, XMLComplexElement data) {
    if (data.getXMLElements().isEmpty()) {
      data.setValue(node.getTextContent());
      return;
    }
    for (XMLElement child : data.getXMLElements()) {
      List<Element> nodes = getChildElements(node, child.getName());
      if (child instanceof XMLCollectionElement) {
        XMLCollectionElement collection = (XMLCollectionElement)child;
        collection.getXMLElements().clear();
        for (Element childNode : nodes) {
          XMLComplexElement item = XMLModelUtils.generateXmlFromSchema(collection.getStructure());
          decode(childNode, item);
          collection.getXMLElements().add(item);
        }
      } else if (!nodes.isEmpty()) {
        decode(nodes.get(0), (XMLComplexElement)child);
      }
    }
  }

  private List<Element> getChildElements(Node node, String name) {
    List<Element> elements = new ArrayList<Element>();
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getLocalName())) {
        elements.add((Element)child);
      }
    }
    return elements;
  }
}
