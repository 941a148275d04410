/*
 * Keeps user accounts with salted, hashed passwords in SQLite and checks logins against them.
 * Every public method goes through prepare, which binds its arguments in order to the ?
 * placeholders, and then through update or query. query returns the first column of every row as
 * strings, and any SQLException comes out as an IllegalStateException. A login is checked by
 * hashing the given password again with the salt taken from the stored value.
 */
package com.telratec.stmeter.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * User accounts in the SQLite database config/users.db, beside config/config.properties.
 * A connection per instance; closeConnection() ends it.
 * On first use the table and the account "admin" with password DEFAULT_ADMIN_PW are created.
 * Passwords are stored as "salt:SHA-256(salt+password)"; getUserPW returns that stored form, and
 * editUser keeps a password that equals it, so the edit dialog can write back what it read.
 */
public class UserDB {

	/**
	 * This is a relative path, resolved against the working directory like the settings file.
	 */
	public static final String DB_FILE = "config/users.db";
	public static final String DEFAULT_ADMIN_PW = "admin";

	private Connection connection;

	public UserDB() {
		try {
			new File(DB_FILE).getParentFile().mkdirs();
			connection = DriverManager.getConnection("jdbc:sqlite:" + DB_FILE);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		update("CREATE TABLE IF NOT EXISTS users (name TEXT PRIMARY KEY, password TEXT NOT NULL, admin INTEGER NOT NULL)");
		// Because name is the primary key, OR IGNORE keeps an existing admin row and its changed
		// password on later runs.
		update("INSERT OR IGNORE INTO users VALUES (?, ?, 1)", "admin", hash(DEFAULT_ADMIN_PW));
	}

	public boolean login(String user, String pw) {
		String stored = getUserPW(user);
		// An unknown user gives "" and is rejected; otherwise the text before ':' is the salt, so
		// a stored "s:h" matches when hash(pw, "s") gives the same "s:h".
		return !stored.isEmpty() && stored.equals(hash(pw, stored.split(":")[0]));
	}

	public boolean getUserIsAdmin(String user) {
		// The admin column comes back as text, "1" or "0"; an unknown user gives an empty list and
		// therefore false.
		return query("SELECT admin FROM users WHERE name = ?", user).contains("1");
	}

	public List<String> getAllUsers() {
		return query("SELECT name FROM users ORDER BY name");
	}

	/** @return the stored form of the password, "" for an unknown user */
	public String getUserPW(String user) {
		List<String> pw = query("SELECT password FROM users WHERE name = ?", user);
		return pw.isEmpty() ? "" : pw.get(0);
	}

	public void addUser(String name, String password, boolean isAdmin) {
		// A name that already exists breaks the primary key, and the SQLException surfaces as an
		// IllegalStateException.
		update("INSERT INTO users VALUES (?, ?, ?)", name, hash(password), isAdmin ? 1 : 0);
	}

	public void editUser(String oldName, String newName, String password, boolean isAdmin) {
		String stored = getUserPW(oldName);
		update("UPDATE users SET name = ?, password = ?, admin = ? WHERE name = ?", newName,
				password.equals(stored) ? stored : hash(password), isAdmin ? 1 : 0, oldName);
	}

	public void deleteUser(String user) {
		update("DELETE FROM users WHERE name = ?", user);
	}

	public void closeConnection() {
		try {
			connection.close();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private PreparedStatement prepare(String sql, Object... values) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		// JDBC parameter positions start at 1, so values[0] fills the first ?.
		for (int i = 0; i < values.length; i++)
			statement.setObject(i + 1, values[i]);
		return statement;
	}

	private void update(String sql, Object... values) {
		try (PreparedStatement statement = prepare(sql, values)) {
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private List<String> query(String sql, Object... values) {
		List<String> result = new ArrayList<>();
		try (PreparedStatement statement = prepare(sql, values); ResultSet rs = statement.executeQuery()) {
			while (rs.next())
				result.add(rs.getString(1));
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return result;
	}

	private static String hash(String pw) {
		byte[] salt = new byte[16];
		// Each password gets a fresh 16-byte salt, written as 32 hex characters, so two equal
		// passwords are stored differently.
		new SecureRandom().nextBytes(salt);
		return hash(pw, HexFormat.of().formatHex(salt));
	}

	private static String hash(String pw, String salt) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The salt bytes enter the digest before the UTF-8 password bytes; a stored salt that
			// is not valid hex makes parseHex throw.
			md.update(HexFormat.of().parseHex(salt));
			return salt + ":" + HexFormat.of().formatHex(md.digest(pw.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
