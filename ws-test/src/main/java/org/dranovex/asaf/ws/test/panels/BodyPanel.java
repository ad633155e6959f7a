/*
 * Shows an XML element tree as a property sheet, with a read-only group row for each named
 * container and an editable leaf row that writes straight back into the element model. The panel
 * holds a data instance and the schema (dataStructure) it is generated from. getData builds the
 * instance from the schema when first needed, and addProperties walks it recursively to build the
 * rows. Callers swap content through fillProperties or fillData, listen for sheet edits, and read
 * the instance back as a DOM document through getXMLDocument.
 */
package org.dranovex.asaf.ws.test.panels;

import com.l2fprod.common.propertysheet.DefaultProperty;
import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;
import com.l2fprod.common.propertysheet.ReadOnlyProperty;

import java.awt.BorderLayout;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLModelCodec;
import org.dranovex.model.util.XMLModelUtils;

public class BodyPanel extends JPanel {
  
  private static final long serialVersionUID = -8622561658303499132L;

  private PropertySheetPanel sheet;
  
  private XMLComplexElement data;
  
  private XMLComplexElement dataStructure;
  
  private boolean editable;
  
  public BodyPanel(boolean editable) {
    this(null, editable);
  }

  public BodyPanel(XMLComplexElement dataStructure, boolean editable) {
    
    setLayout(new BorderLayout());
    
    this.dataStructure = dataStructure;
    
    // Must be set before initProperties below, because each XMLProperty reads editable in its
    // constructor to choose its type.
    this.editable = editable;
    
    // create the property editor panel
    sheet = new PropertySheetPanel();
    sheet.getTable().setWantsExtraIndent(true);
    sheet.setToolBarVisible(false);
    sheet.setDescriptionVisible(false);

    //generate empty data
    initProperties();

    add(sheet);
    
  }
  
  public void addSheetPropertyChangeListener(PropertyChangeListener listener) {
    sheet.addPropertySheetChangeListener(listener);
  }
  
  /**
   * With no schema, getData returns null and addProperties yields no rows, so a panel built with
   * the one-argument constructor starts empty.
   */
  private void initProperties() {
    List props = new ArrayList();
    props.addAll(addProperties(null, "", getData()));
    sheet.setProperties((Property[])props.toArray(new Property[props.size()]));
    Property[] properties = sheet.getProperties();
    for (Property property : properties) {
      property.readFromObject(data);
    }
  }
  
  public void fillNoResponseProperty() {
    sheet.setProperties(new Property[]{new ReadOnlyProperty("", "One-way Operation. No Response.", "")});
  }
  
  /**
   * The argument is taken as the schema, not as data: null is passed as data, so a fresh instance
   * is generated from it, and fillProperties(null) clears the sheet.
   */
  public void fillProperties(XMLComplexElement data) {
    fillProperties(null, data);
  }
  
  /**
   * Keeps the current schema and shows an instance the caller has already decoded against it.
   */
  public void fillData(XMLComplexElement data) {
    fillProperties(data, dataStructure);
  }
  
  public void fillProperties(XMLComplexElement data, XMLComplexElement dataStructure) {
    this.data = data;
    this.dataStructure = dataStructure;
    
    if (data == null) {
      createData();
    }
    List props = new ArrayList();

    props.addAll(addProperties(null, "", getData()));
    sheet.setProperties((Property[])props.toArray(new Property[props.size()]));
    Property[] properties = sheet.getProperties();
    for (Property property : properties) {
      property.readFromObject(data);
    }
  }
  
  /**
   * Returns only the top-level rows; rows below a named ancestor are attached to it with
   * addSubProperty and are not returned. Null input gives an empty list.
   */
  public List<Property> addProperties(DefaultProperty parent, String category, XMLElement data) {
    
    List<Property> properties = new ArrayList<Property>();
    if (data == null) {
      return properties;
    }
    List<XMLElement> children = new ArrayList<XMLElement>();
    if (data instanceof XMLComplexElement) {
      children = ((XMLComplexElement)data).getXMLElements();
    } else if (data instanceof XMLCollectionElement) {
      children = ((XMLCollectionElement)data).getXMLElements();
    }
    // Complex elements with children, collections and any other element type take this branch as
    // groups; a childless complex element falls through as a leaf.
    if (!children.isEmpty() || !(data instanceof XMLComplexElement)) {
      DefaultProperty newparent = null;
      // An unnamed container adds no row of its own; its children hang on the incoming parent, or
      // go to top level when that is null.
      if (data.getName().isEmpty()) {
        newparent = parent;
      } else {
        newparent = new ReadOnlyProperty(data.getName(), data.getName(), category);
        if (parent != null) {
            parent.addSubProperty(newparent);
        } else {
            properties.add(newparent);
        }
      }
      for (XMLElement child : children) {
        List<Property> addedProperties = addProperties(newparent, category, child);
        properties.addAll(addedProperties);
      }
    } else if (parent != null) {
      parent.addSubProperty(new XMLProperty((XMLComplexElement)data, category, String.class));
    } else {
        // A childless complex element with no parent has nothing to attach to, so it becomes a
        // read-only row instead of an editable one.
        properties.add(new ReadOnlyProperty(data.getName(), data.getName(), category));
    }
    return properties;
  }

  /**
   * Leaf row bound to one element: reads ignore the target and take the element's value, and
   * writes store the string form of the row value, so edits change the model that getXMLDocument
   * encodes.
   */
  class XMLProperty extends DefaultProperty {
    
    private static final long serialVersionUID = 8999344578570046084L;

    private XMLComplexElement data;

    public XMLProperty(XMLComplexElement data, String category, Class<?> type) {
      this.data = data;
      setName(data.getName());
      setDisplayName(data.getName());
      setShortDescription(data.getName());
      setCategory(category);
      setType(editable ? type : null);
    }
    
    @Override
    public void readFromObject(Object target) {
      initializeValue(data.getValue());
    }

    @Override
    public void writeToObject(Object target) {
      data.setValue(getValue().toString());
    }
    
  }

  /**
   * Generates from the schema only once; later calls return the same instance until fillProperties
   * or createData replaces it.
   */
  public XMLComplexElement getData() {
    if (this.data == null && dataStructure != null) {
      this.data = XMLModelUtils.generateXmlFromSchema(dataStructure);
    }
    return this.data;
  }
  
  public void createData() {
    if (this.dataStructure != null) {
      this.data = XMLModelUtils.generateXmlFromSchema(dataStructure);
    } else {
      this.data = null;
    }
  }
  
  /**
   * Encodes the current instance into a new document, passing "m:" as the prefix; the view then
   * wraps this in a SOAP envelope.
   */
  public Document getXMLDocument() {
    Document doc = XMLModelUtils.createDocument();
    
    XMLModelCodec codec = new XMLModelCodec();
    String prefix = "m:";
    codec.encode(doc, data, prefix);
    return doc;
  }

  public XMLComplexElement getDataStructure() {
    return dataStructure;
  }

  public void setDataStructure(XMLComplexElement dataStructure) {
    this.dataStructure = dataStructure;
  }
}
