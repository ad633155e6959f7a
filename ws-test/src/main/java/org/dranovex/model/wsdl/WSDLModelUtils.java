/*
 * Reads the WSDL in three passes over the root's children. First, the schemas under types go into
 * one SchemaSet. Second, each message becomes a Message keyed by the WSDL's target namespace and
 * its name. Third, each operation of a port type looks up its input, output and fault messages in
 * that map. Any exception ends parsing and is printed.
 */
package org.dranovex.model.wsdl;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.util.XMLModelUtils;
import org.dranovex.model.wsdl.elements.Definitions;
import org.dranovex.model.wsdl.elements.Fault;
import org.dranovex.model.wsdl.elements.Input;
import org.dranovex.model.wsdl.elements.Message;
import org.dranovex.model.wsdl.elements.Operation;
import org.dranovex.model.wsdl.elements.Output;

/**
 * Reads a WSDL 1.1 document into its operations and their message structures.
 */
public class WSDLModelUtils {

  /**
   * Only elements in this namespace count as types, message or portType; the children of an
   * operation are matched by local name alone.
   */
  private static final String WSDL = "http://schemas.xmlsoap.org/wsdl/";

  /**
   * The operations of the WSDL at the URL. When it cannot be read the error is printed and the
   * definitions hold no operation.
   */
  public static Definitions parseWSDL(String url) {
    Definitions definitions = new Definitions();
    try {
      URL base = new URL(url);
      Element root = XMLModelUtils.parseXml(base.openStream()).getDocumentElement();
      String tns = root.getAttribute("targetNamespace");

      SchemaSet schemas = new SchemaSet();
      for (Element types : SchemaSet.children(root)) {
        if (WSDL.equals(types.getNamespaceURI()) && "types".equals(types.getLocalName())) {
          for (Element schema : SchemaSet.children(types)) {
            schemas.addSchema(schema, base);
          }
        }
      }

      // Keys come from SchemaSet.key, the same form SchemaSet.resolve returns: name joinRequest in
      // target namespace urn:words gives {urn:words}joinRequest, which message="tns:joinRequest"
      // finds when tns is bound to urn:words.
      Map<String, Message> messages = new HashMap<String, Message>();
      for (Element message : SchemaSet.children(root)) {
        if (WSDL.equals(message.getNamespaceURI()) && "message".equals(message.getLocalName())) {
          XMLComplexElement structure = null;
          // A document style message has one part, naming the element that goes in the body.
          for (Element part : SchemaSet.children(message)) {
            // The part's element attribute is a qualified name, resolved with the prefixes in
            // scope at the part; a message with no part keeps a null structure.
            structure = schemas.getElementStructure(part, part.getAttribute("element"));
            break;
          }
          String name = message.getAttribute("name");
          messages.put(SchemaSet.key(tns, name), new Message(name, tns, structure));
        }
      }

      for (Element portType : SchemaSet.children(root)) {
        if (!(WSDL.equals(portType.getNamespaceURI()) && "portType".equals(portType.getLocalName()))) {
          continue;
        }
        for (Element op : SchemaSet.children(portType)) {
          Input input = null;
          // A one-way operation has no output message: its output is empty.
          Output output = new Output("", tns, null);
          List<Fault> faults = new ArrayList<Fault>();
          for (Element child : SchemaSet.children(op)) {
            // Every child is looked up, but only input, output and fault use the result; an
            // undeclared message name gives null.
            Message message = messages.get(SchemaSet.resolve(child, child.getAttribute("message")));
            String name = child.getAttribute("name");
            if ("input".equals(child.getLocalName())) {
              input = new Input(name, tns, message);
            } else if ("output".equals(child.getLocalName())) {
              output = new Output(name, tns, message);
            } else if ("fault".equals(child.getLocalName())) {
              faults.add(new Fault(name, tns, message));
            }
          }
          Operation operation = new Operation(op.getAttribute("name"), tns, input, output);
          // The constructor takes no faults, so they are added to the operation's own list once it
          // is built.
          operation.getFaultList().addAll(faults);
          definitions.getOperations().add(operation);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return definitions;
  }
}
