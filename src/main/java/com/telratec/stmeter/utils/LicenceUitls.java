package com.telratec.stmeter.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

public class LicenceUitls {

	/**
	 * @return true exactly when key is the lowercase hex MD5 of the board serial of this machine
	 */
	public static boolean checkLicence(String key) {
		if (key == null)
			return false;
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(getMotherboardSN().getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(2 * hash.length);
			for (byte b : hash)
				sb.append(String.format("%02x", b & 0xff));
			return key.equals(sb.toString());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return the serial number of the main board (Windows: wmic; Linux: board_serial, else machine-id), never null
	 */
	public static String getMotherboardSN() {
		try {
			if (System.getProperty("os.name").toLowerCase().contains("win")) {
				Process p = new ProcessBuilder("wmic", "baseboard", "get", "serialnumber").start();
				try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
					String line;
					while ((line = r.readLine()) != null) {
						line = line.trim();
						if (!line.isEmpty() && !line.equalsIgnoreCase("SerialNumber"))
							return line;
					}
				}
			}
			for (String file : new String[] {"/sys/class/dmi/id/board_serial", "/etc/machine-id"}) {
				Path path = Path.of(file);
				if (Files.isReadable(path)) {
					String serial = Files.readString(path).trim();
					if (!serial.isEmpty())
						return serial;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
