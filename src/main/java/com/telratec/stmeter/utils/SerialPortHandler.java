package com.telratec.stmeter.utils;

import com.fazecast.jSerialComm.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * One handler per port: index 0 is the measuring instrument, index 1 the external DC source.
 * Commands go out with "\n"; a daemon reader thread puts every received reply line into getValues().
 */
public class SerialPortHandler {

	private static final SerialPortHandler[] INSTANCES = new SerialPortHandler[2];

	/** True only while the port is open. */
	public volatile boolean serialPortOpen = false;

	private final ArrayList<String> values = new SynchronizedList();
	private SerialPort serialPort;
	private OutputStream out;
	private Thread reader;

	private SerialPortHandler() {
	}

	public static synchronized SerialPortHandler getInstance(int index) {
		if (INSTANCES[index] == null)
			INSTANCES[index] = new SerialPortHandler();
		return INSTANCES[index];
	}

	/**
	 * Opens the port (system name or path, e.g. /dev/ttyUSB0) and starts the reader thread.
	 *
	 * @return true if the port is open afterwards
	 */
	public synchronized boolean openSerialPort(String portName) {
		closeSerialPort();
		SerialPort port;
		try {
			port = SerialPort.getCommPort(portName);
		} catch (Exception e) {
			return false;
		}
		port.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
		if (!port.openPort())
			return false;
		serialPort = port;
		out = port.getOutputStream();
		resetValues();
		serialPortOpen = true;
		reader = new Thread(() -> readLines(port), "serial-reader-" + portName);
		reader.setDaemon(true);
		reader.start();
		return true;
	}

	private void readLines(SerialPort port) {
		StringBuilder line = new StringBuilder();
		byte[] buffer = new byte[256];
		InputStream in = port.getInputStream();
		while (serialPortOpen && serialPort == port) {
			try {
				int n = in.read(buffer);
				for (int i = 0; i < n; i++) {
					char c = (char) (buffer[i] & 0xff);
					if (c == '\n' || c == '\r') {
						if (line.length() > 0)
							values.add(line.toString());
						line.setLength(0);
					} else {
						line.append(c);
					}
				}
			} catch (Exception e) {
				// a read timeout only means that nothing arrived
				if (!port.isOpen())
					return;
			}
		}
	}

	public synchronized void closeSerialPort() {
		serialPortOpen = false;
		if (serialPort != null)
			serialPort.closePort();
		serialPort = null;
		out = null;
	}

	/** Sends the command with "\n"; does nothing while the port is closed. */
	public synchronized void sendSerialPort(String command) {
		if (!serialPortOpen || out == null)
			return;
		try {
			out.write((command + "\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The live list of reply lines, oldest first. */
	public ArrayList<String> getValues() {
		return values;
	}

	public void resetValues() {
		values.clear();
	}

	/** ArrayList whose methods the reader thread and the callers may use at the same time. */
	private static class SynchronizedList extends ArrayList<String> {
		@Override public synchronized boolean add(String s) { return super.add(s); }
		@Override public synchronized String get(int i) { return super.get(i); }
		@Override public synchronized int size() { return super.size(); }
		@Override public synchronized boolean isEmpty() { return super.isEmpty(); }
		@Override public synchronized void clear() { super.clear(); }
		@Override public synchronized String remove(int i) { return super.remove(i); }
		@Override public synchronized String toString() { return super.toString(); }
		@Override public synchronized java.util.stream.Stream<String> stream() { return new ArrayList<>(this).stream(); }
	}
}
