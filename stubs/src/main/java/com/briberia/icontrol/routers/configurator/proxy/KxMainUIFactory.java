// Stands in for the platform's configurator GUI (not rebuilt): the main panel of the router manager service.
package com.briberia.icontrol.routers.configurator.proxy;

import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.jini.lookup.ui.factory.JComponentFactory;

public class KxMainUIFactory implements JComponentFactory, Serializable {
  private static final long serialVersionUID = 1L;

  public JComponent getJComponent(Object roleObject) {
    return new JLabel("Router Manager: " + roleObject);
  }
}
