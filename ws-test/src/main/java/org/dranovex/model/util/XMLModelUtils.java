package org.dranovex.model.util;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.Detail;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;

/**
 * DOM, SOAP and schema helpers of the XML model.
 */
public class XMLModelUtils {

  private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

  static {
    factory.setNamespaceAware(true);
  }

  public static Document createDocument() {
    try {
      return factory.newDocumentBuilder().newDocument();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * A namespace-aware document read from the stream.
   */
  public static Document parseXml(InputStream in) {
    try {
      return factory.newDocumentBuilder().parse(in);
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Copies the input indented, without an XML declaration. Whitespace between elements is dropped
   * first, so that text read back and written again is indented the same.
   */
  private static final String INDENT_XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:output method='xml' indent='yes' omit-xml-declaration='yes'/><xsl:strip-space elements='*'/>"
      + "<xsl:template match='@*|node()'><xsl:copy><xsl:apply-templates select='@*|node()'/></xsl:copy></xsl:template>"
      + "</xsl:stylesheet>";

  /**
   * The node as indented XML text.
   */
  public static String getXml(Node node) {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer(
          new StreamSource(new StringReader(INDENT_XSL)));
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(node), new StreamResult(writer));
      return writer.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The element that the Body of the SOAP envelope in the document holds, or null.
   */
  public static Node getSOAPBody(Document doc) {
    for (Node node = doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE && "Body".equals(node.getLocalName())) {
        return getFirstElement(node);
      }
    }
    return null;
  }

  /**
   * The Body of the message, or null when the message cannot be read.
   */
  public static SOAPBody getSOAPBody(SOAPMessage msg) {
    try {
      return msg.getSOAPBody();
    } catch (SOAPException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * The first entry of the fault's detail, the element named after the declared fault, or null.
   */
  public static Node getSOAPFaultDetail(SOAPFault fault) {
    Detail detail = fault.getDetail();
    return detail == null ? null : getFirstElement(detail);
  }

  private static Node getFirstElement(Node parent) {
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        return node;
      }
    }
    return null;
  }

  /**
   * Empty data shaped like the structure. A repeated element becomes a collection holding one
   * item.
   */
  public static XMLComplexElement generateXmlFromSchema(XMLComplexElement structure) {
    XMLComplexElement data = new XMLComplexElement(structure.getName(), structure.getNamespace());
    for (XMLElement child : structure.getXMLElements()) {
      XMLComplexElement childStructure = (XMLComplexElement)child;
      if (childStructure.isRepeated()) {
        XMLCollectionElement collection = new XMLCollectionElement(childStructure);
        collection.getXMLElements().add(generateXmlFromSchema(childStructure));
        data.addXMLElement(collection);
      } else {
        data.addXMLElement(generateXmlFromSchema(childStructure));
      }
    }
    return data;
  }
}
