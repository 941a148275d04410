package com.telratec.stmeter.utils;

import java.util.ArrayList;

/**
 * Stand-in for the vendor's online licence-key database, which can't be reached from here.
 * It always refuses: no key is ever found, online or local, and customer data goes nowhere.
 */
public class KeyDB {

	public boolean isKeyinOnlineDB(String key) {
		return false;
	}

	public ArrayList<String> changeToLocalDBAndGetKeys() {
		return new ArrayList<>();
	}

	public void setCustomerDataAPI(String key, String customer) {
	}
}
