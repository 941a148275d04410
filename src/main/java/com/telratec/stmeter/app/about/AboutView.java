/*
 * Sets the About window's size to 600 by 330 and its title.
 */
package com.telratec.stmeter.app.about;

import com.telratec.stmeter.app.misc.BaseView;

public class AboutView  extends BaseView {
	
	public AboutView() {
		
		this.windowHeight = 330;
		this.windowWidth = 600;
		this.windowTitle = "About";
		
	}
	
}
