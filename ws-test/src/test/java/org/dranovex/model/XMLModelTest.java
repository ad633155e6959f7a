/*
 * Checks that a WSDL file and the schema it imports become a tree of XML model elements, that
 * sample data can be generated from that tree, and that the data survives encoding into a DOM
 * document and decoding back. The definitions are parsed once, before any test runs, and all three
 * tests read operations from them. The child helper walks these trees by index.
 */
package org.dranovex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import org.dranovex.model.util.XMLModelUtils;
import org.dranovex.model.wsdl.WSDLModelUtils;
import org.dranovex.model.wsdl.elements.Definitions;
import org.dranovex.model.wsdl.elements.Fault;
import org.dranovex.model.wsdl.elements.Operation;

public class XMLModelTest {

  /**
   * Set by parseWSDL before the tests run, so the tests must not assume any other order of setup.
   */
  private static Definitions definitions;

  @BeforeClass
  public static void parseWSDL() {
    definitions = WSDLModelUtils.parseWSDL(XMLModelTest.class.getResource("/shop.wsdl").toString());
  }

  /**
   * Collections and complex elements keep their children in separate lists, so the helper picks
   * the right one. It casts the picked child to XMLComplexElement, which also holds for leaves
   * such as name and note that carry a value.
   */
  private static XMLComplexElement child(XMLElement parent, int index) {
    List<XMLElement> children = parent instanceof XMLCollectionElement
        ? ((XMLCollectionElement)parent).getXMLElements() : ((XMLComplexElement)parent).getXMLElements();
    return (XMLComplexElement)children.get(index);
  }

  @Test
  public void modelIsBuiltFromTheWsdlAndTheSchemaItImports() {
    List<Operation> operations = definitions.getOperations();
    // The expected order comes from the list's toString, which prints each element's name.
    assertEquals("[placeOrder, notify]", operations.toString());

    Operation placeOrder = operations.get(0);
    XMLComplexElement order = placeOrder.getInput().getMessage().getStructure();
    assertEquals("order", order.getName());
    assertEquals("urn:shop", order.getNamespace());
    assertEquals("[customer, line, note]", order.getXMLElements().toString());
    XMLComplexElement customer = child(order, 0);
    assertEquals("urn:shop", customer.getNamespace());
    assertEquals("[name]", customer.getXMLElements().toString());
    // The repeated line element is still a complex element in the parsed model, only flagged as
    // repeated.
    assertTrue(child(order, 1).isRepeated());
    assertEquals("[item, qty]", child(order, 1).getXMLElements().toString());
    // form="unqualified" overrides the schema's elementFormDefault
    assertNull(child(order, 2).getNamespace());

    assertEquals("[total]", placeOrder.getOutput().getMessage().getStructure().getXMLElements().toString());
    Fault fault = (Fault)placeOrder.getFaultList().get(0);
    assertEquals("outOfStock", fault.getName());
    assertEquals("outOfStock", fault.getMessage().getStructure().getName());

    // The second operation, notify, has no output message.
    assertTrue(operations.get(1).getOutput().isEmpty());
    // A WSDL that cannot be read yields an empty operation list rather than an exception.
    assertTrue(WSDLModelUtils.parseWSDL("file:/no/such.wsdl").getOperations().isEmpty());
  }

  @Test
  public void dataGeneratedFromTheSchemaHasNestedElementsAndOneItemPerRepeatedElement() {
    XMLComplexElement data = XMLModelUtils.generateXmlFromSchema(
        definitions.getOperations().get(0).getInput().getMessage().getStructure());

    // Generated leaves start with an empty string as their value.
    assertEquals("", child(child(data, 0), 0).getValue());
    XMLElement lines = data.getXMLElements().get(1);
    assertTrue(lines instanceof XMLCollectionElement);
    // A repeated element becomes a collection that starts with exactly one item.
    assertEquals(1, ((XMLCollectionElement)lines).getXMLElements().size());
    assertEquals("[item, qty]", child(lines, 0).getXMLElements().toString());
  }

  @Test
  public void encodedDataDecodesBackAndOnlyQualifiedElementsArePrefixed() {
    XMLComplexElement structure = definitions.getOperations().get(0).getInput().getMessage().getStructure();
    XMLComplexElement data = XMLModelUtils.generateXmlFromSchema(structure);
    child(child(data, 0), 0).setValue("Ann");
    XMLCollectionElement lines = (XMLCollectionElement)data.getXMLElements().get(1);
    // Appends a second line generated from the collection's own structure, so the lines at index 0
    // and 1 can be filled separately.
    lines.getXMLElements().add(XMLModelUtils.generateXmlFromSchema(lines.getStructure()));
    child(child(lines, 0), 0).setValue("pen");
    child(child(lines, 1), 1).setValue("7");
    child(data, 2).setValue("fast");

    Document doc = XMLModelUtils.createDocument();
    // The prefix is applied only to elements with a namespace, so the root becomes m:order.
    new XMLModelCodec().encode(doc, data, "m:");
    Element root = doc.getDocumentElement();
    assertEquals("m:order", root.getTagName());
    assertEquals("urn:shop", root.getNamespaceURI());
    assertEquals(2, root.getElementsByTagNameNS("urn:shop", "line").getLength());
    // Looked up by plain tag name because the unqualified note element has neither a namespace nor
    // a prefix.
    Element note = (Element)root.getElementsByTagName("note").item(0);
    assertNull(note.getNamespaceURI());

    // read back from the text, as the view does
    Document parsed = XMLModelUtils.parseXml(new java.io.ByteArrayInputStream(XMLModelUtils.getXml(doc).getBytes()));
    // The fresh tree has one line, so decoding must grow the collection to the two lines in the
    // document.
    XMLComplexElement decoded = XMLModelUtils.generateXmlFromSchema(structure);
    new XMLModelCodec().decode(parsed.getDocumentElement(), decoded);

    assertEquals("Ann", child(child(decoded, 0), 0).getValue());
    XMLElement decodedLines = decoded.getXMLElements().get(1);
    assertEquals(2, ((XMLCollectionElement)decodedLines).getXMLElements().size());
    assertEquals("pen", child(child(decodedLines, 0), 0).getValue());
    assertEquals("7", child(child(decodedLines, 1), 1).getValue());
    assertEquals("fast", child(decoded, 2).getValue());
  }
}
