/*
 * Shows details of the module selected in the modules table as HTML, in a label at the top of a
 * scrollable panel. initView builds the label once. processEvent reacts only to view events whose
 * old value is the string moduleInfo, which ModulesView fires with the selected Bundle as the new
 * value, and renders that object through HtmlBuilder.
 */
package org.dranovex.asaf.admin.views;

import aQute.bnd.annotation.component.Component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.osgi.framework.BundleContext;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppView;
import org.dranovex.asaf.core.HtmlBuilder;

@Component(provide = AppView.class)
public class ModuleInfoView extends AppView {
    
    private JLabel info;
    
    public ModuleInfoView() {
        super("module");
    }

    @Override
    protected void activate(BundleContext bundleContext, Map<String, Object> properties) {
        super.activate(bundleContext, properties);
    }

    @Override
    public void initView(App app) {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        info = new JLabel();
        info.setOpaque(true);
        info.setBackground(new Color(250, 250, 250));
        info.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.add(info, BorderLayout.NORTH);
        panel.setOpaque(true);
        panel.setBackground(new Color(250, 250, 250));

        JScrollPane scrollpane = new JScrollPane(panel);
        // Each arrow or wheel step scrolls 40 pixels.
        scrollpane.getVerticalScrollBar().setUnitIncrement(40);
        this.add(scrollpane);
    }

    @Override
    public void processEvent(PropertyChangeEvent evt) {
        Object oldValue = evt.getOldValue();
        // The event name travels in the old value. A null new value, as sent when the table has no
        // selection, empties the label.
        if (oldValue != null && "moduleInfo".equals(oldValue.toString())) {
            Object obj = evt.getNewValue();
            info.setText(obj == null ? "" : HtmlBuilder.getHtml(obj));
        }
    }
}
