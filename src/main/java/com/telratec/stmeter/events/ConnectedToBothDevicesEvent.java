/*
 * Memberless event that MainPresenter posts once both serial handlers report an open port.
 */
package com.telratec.stmeter.events;

public class ConnectedToBothDevicesEvent {

}
