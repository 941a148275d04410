package com.telratec.stmeter.utils;

import java.util.ArrayList;
import java.util.List;

// SKELETON: members only, to be written
public class UserDB {

	public boolean login(String user, String pw) {
		return false;
	}

	public boolean getUserIsAdmin(String user) {
		return false;
	}

	public List<String> getAllUsers() {
		return new ArrayList<>();
	}

	public String getUserPW(String user) {
		return "";
	}

	public void addUser(String name, String password, boolean isAdmin) {
	}

	public void editUser(String oldName, String newName, String password, boolean isAdmin) {
	}

	public void deleteUser(String user) {
	}

	public void closeConnection() {
	}
}
