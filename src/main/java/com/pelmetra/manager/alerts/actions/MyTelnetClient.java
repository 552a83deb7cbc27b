package com.pelmetra.manager.alerts.actions;

import java.io.Serializable;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * A serializable wrapper for TelnetClient from the Apache Commons Net library.
 */
public class MyTelnetClient extends TelnetClient implements Serializable {
}
