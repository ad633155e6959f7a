package org.dranovex.model.wsdl;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.util.XMLModelUtils;

/**
 * The global elements and complex types of a WSDL's schemas, with the schemas they import or
 * include by schemaLocation, and the element structures built from them.
 */
class SchemaSet {

  private static final String XSD = XMLConstants.W3C_XML_SCHEMA_NS_URI;

  private Map<String, Element> elements = new HashMap<String, Element>();

  private Map<String, Element> complexTypes = new HashMap<String, Element>();

  private Set<String> loaded = new HashSet<String>();

  /**
   * Adds the schema's declarations, then loads the schemas it names, each once; locations are
   * relative to the base.
   */
  void addSchema(Element schema, URL base) throws Exception {
    String tns = schema.getAttribute("targetNamespace");
    for (Element child : children(schema)) {
      if (!XSD.equals(child.getNamespaceURI())) {
        continue;
      }
      String name = child.getAttribute("name");
      if ("element".equals(child.getLocalName())) {
        elements.put(key(tns, name), child);
      } else if ("complexType".equals(child.getLocalName())) {
        complexTypes.put(key(tns, name), child);
      } else if (("import".equals(child.getLocalName()) || "include".equals(child.getLocalName()))
          && child.hasAttribute("schemaLocation")) {
        URL url = new URL(base, child.getAttribute("schemaLocation"));
        if (loaded.add(url.toString())) {
          addSchema(XMLModelUtils.parseXml(url.openStream()).getDocumentElement(), url);
        }
      }
    }
  }

  /**
   * The structure of the global element named by the qualified name, or null when no schema
   * declares it.
   */
  XMLComplexElement getElementStructure(Element context, String qname) {
    Element decl = elements.get(resolve(context, qname));
    return decl == null ? null : build(decl, true, new HashSet<Element>());
  }

  /**
   * A complex type already being built further up is not built again, so a type that contains
   * itself ends there.
   */
  private XMLComplexElement build(Element decl, boolean global, Set<Element> path) {
    XMLComplexElement structure;
    if (decl.hasAttribute("ref")) {
      Element target = elements.get(resolve(decl, decl.getAttribute("ref")));
      structure = target == null ? new XMLComplexElement(decl.getAttribute("ref"), null)
          : build(target, true, path);
    } else {
      Element schema = getSchema(decl);
      String tns = schema.getAttribute("targetNamespace");
      boolean qualified = global;
      if (!global) {
        String form = decl.getAttribute("form");
        if (form.isEmpty()) {
          form = schema.getAttribute("elementFormDefault");
        }
        qualified = "qualified".equals(form);
      }
      structure = new XMLComplexElement(decl.getAttribute("name"), qualified && !tns.isEmpty() ? tns : null);
      Element type = null;
      for (Element child : children(decl)) {
        if ("complexType".equals(child.getLocalName())) {
          type = child;
        }
      }
      if (type == null && decl.hasAttribute("type")) {
        type = complexTypes.get(resolve(decl, decl.getAttribute("type")));
      }
      if (type != null && path.add(type)) {
        addParticles(type, structure, path);
        path.remove(type);
      }
    }
    String maxOccurs = decl.getAttribute("maxOccurs");
    if ("unbounded".equals(maxOccurs)) {
      structure.setMaxOccurs(-1);
    } else if (!maxOccurs.isEmpty()) {
      structure.setMaxOccurs(Integer.parseInt(maxOccurs));
    }
    return structure;
  }

  /**
   * Adds the elements of a type's content: its sequences, choices and alls, nested ones included,
   * and for an extension first those of the base type.
   */
  private void addParticles(Element parent, XMLComplexElement structure, Set<Element> path) {
    for (Element child : children(parent)) {
      if (!XSD.equals(child.getNamespaceURI())) {
        continue;
      }
      String name = child.getLocalName();
      if ("element".equals(name)) {
        structure.addXMLElement(build(child, false, path));
      } else if ("sequence".equals(name) || "choice".equals(name) || "all".equals(name)
          || "complexContent".equals(name) || "restriction".equals(name)) {
        addParticles(child, structure, path);
      } else if ("extension".equals(name)) {
        Element base = complexTypes.get(resolve(child, child.getAttribute("base")));
        if (base != null && path.add(base)) {
          addParticles(base, structure, path);
          path.remove(base);
        }
        addParticles(child, structure, path);
      }
    }
  }

  private static Element getSchema(Node node) {
    while (!(XSD.equals(node.getNamespaceURI()) && "schema".equals(node.getLocalName()))) {
      node = node.getParentNode();
    }
    return (Element)node;
  }

  /**
   * The key of a qualified name written with a prefix declared at the context element.
   */
  static String resolve(Element context, String qname) {
    int idx = qname.indexOf(':');
    String namespace = context.lookupNamespaceURI(idx < 0 ? null : qname.substring(0, idx));
    return key(namespace, qname.substring(idx + 1));
  }

  static String key(String namespace, String name) {
    return "{" + (namespace == null ? "" : namespace) + "}" + name;
  }

  static Iterable<Element> children(Element parent) {
    List<Element> list = new ArrayList<Element>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        list.add((Element)node);
      }
    }
    return list;
  }
}
