/*
 * Tests the SOAP services bound in this process: it lists their local endpoints and loads the
 * chosen endpoint's WSDL operations. The user edits a request either as a property sheet or as raw
 * XML, sends it and sees the reply. The service bind and unbind callbacks keep endpointMap
 * current, and initView builds the controls and wires their listeners. The request tabs stay in
 * step: sheet edits re-render the XML tab through the shared listener, and switching back to the
 * sheet decodes the XML into fresh data. Replies are decoded against the operation's output schema
 * or the schema of a matching fault.
 */
package org.dranovex.asaf.ws.test.views;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.l2fprod.common.propertysheet.Property;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.osgi.service.log.LogService;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppView;
import org.dranovex.asaf.core.AppWebService;
import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.core.panel.ComboItem;
import org.dranovex.asaf.core.panel.ComboPanel;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.ws.test.panels.BodyPanel;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLModelCodec;
import org.dranovex.model.util.XMLModelUtils;
import org.dranovex.model.wsdl.WSDLModelUtils;
import org.dranovex.model.wsdl.elements.Definitions;
import org.dranovex.model.wsdl.elements.Fault;
import org.dranovex.model.wsdl.elements.Operation;
import org.dranovex.model.wsdl.elements.Output;

@Component(provide = AppView.class)
public class WSTestView extends AppView {
  
  /**
   * Keyed by each service's raw URI, with its full local URL as the value; a concurrent map lets
   * the callbacks change it while the address list reads its values.
   */
  private Map<String, String> endpointMap = new ConcurrentHashMap<String, String>();
  
  private JButton send;
  private ComboPanel addressPanel;
  private ComboPanel operationPanel;
  private RTextScrollPane leftXmlsp = createXMLTab(true);
  private RTextScrollPane rightXmlsp = createXMLTab(false);
  private BodyPanel leftBodyPanel = new BodyPanel(true);
  private BodyPanel rightBodyPanel = new BodyPanel(false);
  
  public WSTestView() {
    super("wsTest");
  }
  
  PropertyChangeListener listener = new PropertyChangeListener() {
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      // The sheet fires with the edited row as source; writeToObject stores the new value in the
      // bound element, ignoring the target, and the whole request is then re-encoded so the XML
      // tab shows the edit.
      Property property = (Property)evt.getSource();
      property.writeToObject(null);

      SOAPMessage msg = Utils.createSOAPMessage(XMLModelUtils.parseXml(new ByteArrayInputStream(XMLModelUtils.getXml(leftBodyPanel.getXMLDocument()).getBytes(StandardCharsets.UTF_8))));

      leftXmlsp.getTextArea().setText(XMLModelUtils.getXml(msg.getSOAPPart().getDocumentElement()));
    }
  };
  
  @Override
  public void initView(App app) {
    if (app == null) {
      setInited(false);
      return;
    }
    setLayout(new BorderLayout());
    
    send = new JButton(rb.getImageIcon("send.Button.icon"));
    send.setToolTipText(rb.getString("send.Button.text"));
    send.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        // Sends whatever the XML tab holds, hand edits included, rather than the sheet data: only
        // the body is kept from the parsed text, and a new envelope is built around it.
        String xml = leftXmlsp.getTextArea().getText();
        Document xmlDoc = XMLModelUtils.parseXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        
        Document doc = XMLModelUtils.createDocument();
        
        // importNode makes a deep copy owned by the new document; DOM rejects appending a node
        // that belongs to another document.
        doc.appendChild(doc.importNode(XMLModelUtils.getSOAPBody(xmlDoc), true));
        
        SOAPMessage msg = Utils.createSOAPMessage(doc);

        SOAPMessage resSOAPMsg = Utils.invokeWebService(addressPanel.getSelectedItem().toString(), msg);
        
        if (resSOAPMsg != null) {
          
          rightXmlsp.getTextArea().setText(XMLModelUtils.getXml(resSOAPMsg.getSOAPPart()));
          
          ComboItem selectedItem = (ComboItem)operationPanel.getSelectedItem();
          Object op = selectedItem.getObject();
          if (op instanceof Operation) {
            SOAPBody resbody = XMLModelUtils.getSOAPBody(resSOAPMsg);
            if (resbody != null) {
              // The sheet shows a fault only when one of the operation's declared faults has the
              // same name as the detail element's local name, e.g. detail <InvalidInput> matches
              // the fault named InvalidInput; otherwise the response sheet is left unchanged.
              if (resbody.hasFault()) {
                SOAPFault resFault = resbody.getFault();
                Node resDetail = XMLModelUtils.getSOAPFaultDetail(resFault);

                List<XMLElement> faultList = ((Operation)op).getFaultList();
                for (XMLElement xmlElement : faultList) {
                  Fault fault = (Fault)xmlElement;
                  if (fault.getName().equals(resDetail.getLocalName())) {
                    // A blank instance is generated from the fault message schema and the detail
                    // is decoded into it, so the sheet follows that schema's layout.
                    XMLComplexElement faultData = XMLModelUtils.generateXmlFromSchema(fault.getMessage().getStructure());
                    XMLModelCodec xmlCodec = new XMLModelCodec();
                    xmlCodec.decode(resDetail, faultData);
                    
                    rightBodyPanel.fillProperties(faultData, fault.getMessage().getStructure());
                    break;
                  }
                }
              } else {
                Output output = ((Operation)op).getOutput();
                // For an empty output the response sheet is left unchanged; otherwise the body's
                // first child is decoded as the output message.
                if (!output.isEmpty()) {
                  XMLComplexElement outputData = XMLModelUtils.generateXmlFromSchema(output.getMessage().getStructure());
                  XMLModelCodec xmlCodec = new XMLModelCodec();
                  xmlCodec.decode(resbody.getFirstChild(), outputData);
                  rightBodyPanel.fillProperties(outputData, output.getMessage().getStructure());
                }
              }
            }
          }
        } else {
          rightBodyPanel.fillNoResponseProperty();

          rightXmlsp.getTextArea().setText(rb.getString("noResponse.text"));
        }
      }
    });
    // Built from the endpoints bound so far; later binds refresh it through addWebService.
    addressPanel = new ComboPanel(new PanelContainer(app, rb), bundleContext, "endpoint", endpointMap.values(), false, true, true);
    operationPanel = new ComboPanel(new PanelContainer(app, rb), bundleContext, "operation", Collections.emptyList(), true, false, true);
    
    // Choosing another endpoint clears both messages and reloads that endpoint's operations.
    addressPanel.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        fillOperations();
      }
    });

    operationPanel.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        ComboItem selectedItem = (ComboItem)operationPanel.getSelectedItem();

        Object op = selectedItem.getObject();
        if (op instanceof Operation) {
          // The input message schema becomes the request schema, and a blank instance is generated
          // from it.
          XMLComplexElement struct = ((Operation)op).getInput().getMessage().getStructure();

          leftBodyPanel.fillProperties(struct);
          fillLeftXmlTab();
          rightBodyPanel.fillProperties(null);
          rightXmlsp.getTextArea().setText("");
          // Send is enabled only while an Operation is selected; the else branch and
          // fillOperations disable it.
          send.setEnabled(true);
        } else {
          clearMessage();
          send.setEnabled(false);
        }
      }
    });

    // Runs only after send and both combo panels exist, because fillOperations reads the address,
    // refills the operation list and toggles send.
    fillOperations();
    
    JButton openWSDL = new JButton(rb.getImageIcon("openWSDL.Button.icon"));
    openWSDL.setToolTipText(rb.getString("openWSDL.Button.text"));
    openWSDL.addActionListener(new ActionListener() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!addressPanel.getSelectedItem().toString().isEmpty()) {
          try {
            String endpoint = addressPanel.getSelectedItem().toString();
            if (!endpoint.toLowerCase().endsWith("?wsdl")) {
              endpoint += "?wsdl";
            }
            URL url = new URL(endpoint);
            Desktop.getDesktop().browse(url.toURI());
          } catch (Exception e1) {
            logger.log(LogService.LOG_ERROR, null, e1);
          }
        }
      }
    });
    
    JPanel topPanel = new JPanel();
    topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
    topPanel.add(send);
    topPanel.add(addressPanel);
    topPanel.add(openWSDL);
    topPanel.add(operationPanel);
    add(topPanel, BorderLayout.NORTH);
    
    JTabbedPane leftTabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
    leftTabbedPane.setBorder(BorderFactory.createTitledBorder(rb.getString("request.title")));
    leftTabbedPane.addTab(rb.getString("body.Tab.title"), leftBodyPanel);
    // Sheet edits on the request side re-render its XML tab; the response sheet gets no listener.
    leftBodyPanel.addSheetPropertyChangeListener(listener);
    leftTabbedPane.addTab(rb.getString("xml.Tab.title"), leftXmlsp);
    leftTabbedPane.addChangeListener(new ChangeListener() {
      
      @Override
      public void stateChanged(ChangeEvent e) {
        // Entering the body tab decodes the XML tab's SOAP body into a fresh instance of the
        // current schema, so hand edits made in the XML appear in the sheet; empty text leaves the
        // sheet as it is.
        if (((JTabbedPane)e.getSource()).getSelectedComponent() instanceof BodyPanel) {
          String xml = leftXmlsp.getTextArea().getText();
          if (!xml.isEmpty()) {
            Document xmlDoc = XMLModelUtils.parseXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            
            XMLComplexElement data = XMLModelUtils.generateXmlFromSchema(leftBodyPanel.getDataStructure());
            
            Node soapBody = XMLModelUtils.getSOAPBody(xmlDoc);
            
            XMLModelCodec xmlCodec = new XMLModelCodec();          
            xmlCodec.decode(soapBody, data);

            leftBodyPanel.fillData(data);
          }
        } else if (((JTabbedPane)e.getSource()).getSelectedComponent() instanceof RTextScrollPane) {
          // Entering the XML tab rebuilds empty text from the sheet; non-empty text is kept so
          // hand edits survive, but it is cleared when the request sheet has no data.
          if (leftXmlsp.getTextArea().getText().isEmpty()) {
            fillLeftXmlTab();
          } else {
            if (leftBodyPanel.getData() == null) {
              leftXmlsp.getTextArea().setText("");
            }
          }
        }
      }
    });
    
    JTabbedPane rightTabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
    rightTabbedPane.setBorder(BorderFactory.createTitledBorder(rb.getString("response.title")));
    rightTabbedPane.addTab(rb.getString("body.Tab.title"), rightBodyPanel);
    rightTabbedPane.addTab(rb.getString("xml.Tab.title"), rightXmlsp);
    
    JSplitPane messagePanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    messagePanel.setBorder(null);
    messagePanel.setResizeWeight(0.5);
    messagePanel.setContinuousLayout(true);
    messagePanel.setLeftComponent(leftTabbedPane);
    messagePanel.setRightComponent(rightTabbedPane);
    
    add(messagePanel, BorderLayout.CENTER);
    
    setInited(true);
  }

  /**
   * Used for both XML tabs; editable is true only for the request text.
   */
  private RTextScrollPane createXMLTab(boolean editable) {
    RSyntaxTextArea textArea = new RSyntaxTextArea();
    textArea.setEditable(editable);
    textArea.setSyntaxEditingStyle(org.fife.ui.rsyntaxtextarea.SyntaxConstants.SYNTAX_STYLE_XML);
    textArea.setCodeFoldingEnabled(true);
    RTextScrollPane sp = new RTextScrollPane(textArea);
    sp.setFoldIndicatorEnabled(true);
    return sp;
  }

  /**
   * Each endpoint change first clears both messages, then lists the WSDL operations and keeps send
   * disabled until an operation is picked.
   */
  private void fillOperations() {
    clearMessage();

    String endpoint = addressPanel.getSelectedItem().toString();
    if (endpoint.isEmpty()) {
      operationPanel.refreshItem(Collections.emptyList());
      send.setEnabled(false);
      return;
    }
    if (!endpoint.toLowerCase().endsWith("?wsdl")) {
      endpoint += "?wsdl";
    }
    Definitions definitions = WSDLModelUtils.parseWSDL(endpoint);

    operationPanel.refreshItem(definitions.getOperations());
    send.setEnabled(false);
  }

  private void clearMessage() {
    leftBodyPanel.fillProperties(null);
    leftXmlsp.getTextArea().setText("");
    rightBodyPanel.fillProperties(null);
    rightXmlsp.getTextArea().setText("");
  }

  /**
   * Renders the request the same way as the sheet listener: encode the body, parse it again, wrap
   * it in an envelope and show the envelope's document element.
   */
  private void fillLeftXmlTab() {
    SOAPMessage msg = Utils.createSOAPMessage(XMLModelUtils.parseXml(new ByteArrayInputStream(XMLModelUtils.getXml(leftBodyPanel.getXMLDocument()).getBytes(StandardCharsets.UTF_8))));
    leftXmlsp.getTextArea().setText(XMLModelUtils.getXml(msg.getSOAPPart().getDocumentElement()));
  }
  
  @Reference(type = '*')
  void addWebService(AppWebService webService, Map<String,Object> props) {
    // Integer.getInteger reads the system property and yields -1 when it is unset or not an
    // integer. In the update mode new services are not listed.
    if (Integer.getInteger(Constants.SHUTDOWN_MODE, -1) == Constants.SHUTDOWN_MODE_UPDATE) return;
    
    String wsURI = webService.getURI();
    if (!wsURI.startsWith("/")) {
      wsURI = "/" + webService.getURI();
    }
    endpointMap.put(webService.getURI(), "http://localhost:" + webService.getPort() + wsURI);
    // addressPanel is null until initView runs; entries stored before then are picked up when
    // initView builds the panel from the map.
    if (addressPanel != null) {
      addressPanel.refreshItem(endpointMap.values());
    }
  }

  void removeWebService(AppWebService webService, Map<String,Object> props) {
    int shutdownMode = Integer.getInteger(Constants.SHUTDOWN_MODE, -1);
    // In the exit, restart and update modes, entries stay in the map when services go away.
    if (shutdownMode == Constants.SHUTDOWN_MODE_EXIT || shutdownMode == Constants.SHUTDOWN_MODE_RESTART
        || shutdownMode == Constants.SHUTDOWN_MODE_UPDATE) return;
    
    // Removes by the raw URI, the same key that addWebService used.
    endpointMap.remove(webService.getURI());
    if (addressPanel != null) {
      addressPanel.refreshItem(endpointMap.values());
    }
  }

}
