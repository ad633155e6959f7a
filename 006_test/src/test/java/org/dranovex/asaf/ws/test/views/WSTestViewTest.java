package org.dranovex.asaf.ws.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Endpoint;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.ws.test.panels.BodyPanel;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLModelCodec;
import org.dranovex.model.util.XMLModelUtils;
import org.dranovex.model.wsdl.WSDLModelUtils;
import org.dranovex.model.wsdl.elements.Fault;
import org.dranovex.model.wsdl.elements.Operation;

/**
 * Builds requests the way WSTestView does, from the sheet through the XML tab's text, and sends
 * them to an endpoint published here.
 */
public class SendRequestTest {

  private static Endpoint endpoint;

  private static String url;

  private static Operation join;

  private BodyPanel body = new BodyPanel(true);

  @BeforeClass
  public static void publish() throws Exception {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      url = "http://127.0.0.1:" + socket.getLocalPort() + "/ws/words";
    }
    endpoint = Endpoint.publish(url, new WordService());
    join = WSDLModelUtils.parseWSDL(url + "?wsdl").getOperations().get(0);
  }

  @AfterClass
  public static void stop() {
    endpoint.stop();
  }

  private static Document parse(String xml) {
    return XMLModelUtils.parseXml(new ByteArrayInputStream(xml.getBytes()));
  }

  /**
   * Types the word in the sheet's first value row and returns the XML tab's text.
   */
  private String typeInSheet(String word) {
    body.addSheetPropertyChangeListener(evt -> ((Property)evt.getSource()).writeToObject(null));
    body.fillProperties(join.getInput().getMessage().getStructure());
    Property join = ((PropertySheetPanel)body.getComponent(0)).getProperties()[0];
    join.getSubProperties()[0].getSubProperties()[0].setValue(word);
    SOAPMessage msg = Utils.createSOAPMessage(parse(XMLModelUtils.getXml(body.getXMLDocument())));
    return XMLModelUtils.getXml(msg.getSOAPPart().getDocumentElement());
  }

  private SOAPBody send(String xmlTab) {
    Document doc = XMLModelUtils.createDocument();
    doc.appendChild(doc.importNode(XMLModelUtils.getSOAPBody(parse(xmlTab)), true));
    return XMLModelUtils.getSOAPBody(Utils.invokeWebService(url, Utils.createSOAPMessage(doc)));
  }

  @Test
  public void answerToARequestWithAHandEditIsDecoded() {
    String xmlTab = typeInSheet("hello").replace("<word>hello</word>", "<word>hello</word><word>world</word>");

    // switching back to the sheet decodes the hand edit
    XMLComplexElement data = XMLModelUtils.generateXmlFromSchema(body.getDataStructure());
    new XMLModelCodec().decode(XMLModelUtils.getSOAPBody(parse(xmlTab)), data);
    body.fillData(data);
    assertEquals("world", XMLModelUtils.getXml(body.getXMLDocument()).replaceAll("(?s).*<word>(\\w+)</word>.*", "$1"));

    SOAPBody response = send(xmlTab);
    assertFalse(response.hasFault());
    XMLComplexElement output = XMLModelUtils.generateXmlFromSchema(join.getOutput().getMessage().getStructure());
    new XMLModelCodec().decode(response.getFirstChild(), output);
    assertEquals("hello world", ((XMLComplexElement)output.getXMLElements().get(0)).toValue());
  }

  @Test
  public void faultIsDecodedIntoTheDeclaredFault() {
    SOAPBody response = send(typeInSheet(""));
    assertTrue(response.hasFault());
    Node detail = XMLModelUtils.getSOAPFaultDetail(response.getFault());
    Fault fault = (Fault)join.getFaultList().get(0);
    assertEquals(fault.getName(), detail.getLocalName());
    XMLComplexElement faultData = XMLModelUtils.generateXmlFromSchema(fault.getMessage().getStructure());
    new XMLModelCodec().decode(detail, faultData);
    assertEquals("message", faultData.getXMLElements().get(0).toName());
    assertEquals("no words", ((XMLComplexElement)faultData.getXMLElements().get(0)).toValue());
  }
}
