/*
 * Immutable event carrying the logged-in name and the admin flag, which MainPresenter.changeUser
 * displays and applies.
 */
package com.telratec.stmeter.events;

public class ChangeUserEvent {

	public final String user;
	public final boolean isAdmin;

	public ChangeUserEvent(String user, boolean isAdmin) {
		this.user = user;
		this.isAdmin = isAdmin;
	}
}
