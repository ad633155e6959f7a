/*
 * Publishes WordService on a free loopback port once for the class. Each test gets a view that was
 * activated when constructed, bound to that endpoint and set to the join operation. The tests
 * reach the view's private panels, text areas and Send button by reflection and check what the
 * request and response sheets and XML tabs show.
 */
package org.dranovex.asaf.ws.test.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.l2fprod.common.propertysheet.PropertySheetPanel;
import com.l2fprod.common.propertysheet.PropertySheetTable;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.xml.ws.Endpoint;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.AppWebService;
import org.dranovex.asaf.core.panel.ComboItem;
import org.dranovex.asaf.core.panel.ComboPanel;
import org.dranovex.asaf.ws.test.WordService;
import org.dranovex.asaf.ws.test.panels.BodyPanel;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the WS Test view with an endpoint published here.
 */
public class WSTestViewTest {

  private static Endpoint endpoint;

  private static String port;

  /**
   * Its URI and port are the ones that publish binds.
   */
  private AppWebService words = new AppWebService() {
    public String getURI() {
      return "/ws/words";
    }

    public String getPort() {
      return port;
    }
  };

  private WSTestView view = new WSTestView() {
    {
      // Runs at construction with empty properties, before the @Before method calls initView.
      activate(null, new HashMap<String, Object>());
    }
  };

  @BeforeClass
  public static void publish() throws Exception {
    // Port 0 lets the system pick a free port; the socket is closed before publish reuses that
    // number.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = String.valueOf(socket.getLocalPort());
    }
    endpoint = Endpoint.publish("http://127.0.0.1:" + port + "/ws/words", new WordService());
  }

  @AfterClass
  public static void stop() {
    endpoint.stop();
  }

  @SuppressWarnings("unchecked")
  private <T> T field(String name) throws Exception {
    Field field = WSTestView.class.getDeclaredField(name);
    field.setAccessible(true);
    return (T)field.get(view);
  }

  private PropertySheetTable sheet(String bodyPanel) throws Exception {
    // Takes the body panel's first component to be its PropertySheetPanel.
    return ((PropertySheetPanel)this.<BodyPanel>field(bodyPanel).getComponent(0)).getTable();
  }

  private JTextArea xml(String scrollPane) throws Exception {
    return this.<RTextScrollPane>field(scrollPane).getTextArea();
  }

  /**
   * Binds the endpoint, which the view then chooses, and chooses its operation.
   */
  @Before
  public void chooseOperation() throws Exception {
    view.initView(new App() {
      public AppAction getAction(String actionName) {
        return null;
      }

      public Set<AppAction> getGroupActions(String groupName) {
        return null;
      }
    });
    view.addWebService(words, null);
    this.<ComboPanel>field("operationPanel").setSelectedItem(new ComboItem("join"));
  }

  @Test
  public void answerToARequestWithAHandEditIsDecoded() throws Exception {
    // Column 1 holds values; row 2 is the cell whose value the replace below finds as the text of
    // the word element.
    sheet("leftBodyPanel").setValueAt("hello", 2, 1);
    // Send posts the XML tab's text, hand edits included
    JTextArea request = xml("leftXmlsp");
    // The sheet holds a single word, so the second one exists only in the text; the joined answer
    // shows that the text tab, not the sheet, was posted.
    request.setText(request.getText().replace("<word>hello</word>", "<word>hello</word><word>world</word>"));
    this.<JButton>field("send").doClick();
    assertEquals("hello world", sheet("rightBodyPanel").getValueAt(1, 1));
    assertTrue(xml("rightXmlsp").getText().contains("hello world"));
  }

  @Test
  public void faultIsDecodedIntoTheDeclaredFault() throws Exception {
    // Nothing is edited, so the one generated word is empty and WordService throws NoWords with
    // this message.
    this.<JButton>field("send").doClick();
    assertEquals("no words", sheet("rightBodyPanel").getValueAt(1, 1));
    assertTrue(xml("rightXmlsp").getText().contains("no words"));
  }

  @Test
  public void unbindingTheLastEndpointClearsTheView() throws Exception {
    JButton send = field("send");
    send.doClick(); // fills the response panes
    view.removeWebService(words, null);
    assertEquals("", this.<ComboPanel>field("addressPanel").getSelectedItem().toString());
    assertTrue(((ComboItem)this.<ComboPanel>field("operationPanel").getSelectedItem()).isEmpty());
    // Adding the row counts, and joining the texts below, checks both sides in one assertion.
    assertEquals(0, sheet("leftBodyPanel").getRowCount() + sheet("rightBodyPanel").getRowCount());
    assertEquals("", xml("leftXmlsp").getText() + xml("rightXmlsp").getText());
    assertFalse(send.isEnabled());
  }
}
