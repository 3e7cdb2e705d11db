/*
 * Starts the real server on a free port with a one-second read timeout and connects over a plain
 * socket. It then checks the raw CONNACK, the PINGRESP that arrives after the client stays silent,
 * and that the server closes the socket.
 */
package com.ai.ipu.push.server.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class MqttServerStartTest {

	@Test(timeout = 30000)
	public void listensOnMqttPortAndClosesSilentConnection() throws Exception {
		// Binding port 0 picks a free port, and closing it leaves that number for the server; the
		// number is passed as a system property, which PushConfig reads before the file.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		System.setProperty("mqttPort", String.valueOf(port));
		System.setProperty("readTimeout", "1");
		Thread server = new Thread() {
			public void run() {
				try {
					MqttServer.main(new String[0]);
				} catch (InterruptedException e) {
					return;
				}
			}
		};
		// A daemon thread, so the JVM can still exit while main blocks on the server channel's
		// close.
		server.setDaemon(true);
		server.start();
		Socket socket = null;
		while (socket == null) {
			try {
				// Retries every 100 ms until the server has bound the port.
				socket = new Socket("localhost", port);
			} catch (ConnectException e) {
				Thread.sleep(100);
			}
		}
		// CONNECT, MQTT 3.1.1, clientId "t"
		socket.getOutputStream().write(new byte[] { 0x10, 13, 0, 4, 'M', 'Q', 'T', 'T', 4, 2, 0, 60, 0, 1, 't' });
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] connAck = new byte[4];
		in.readFully(connAck);
		assertArrayEquals(new byte[] { 0x20, 2, 0, 0 }, connAck);
		// silent past readTimeout: PINGRESP, then closed
		byte[] pingResp = new byte[2];
		in.readFully(pingResp);
		assertArrayEquals(new byte[] { (byte) 0xD0, 0 }, pingResp);
		// read returns -1 once the server has closed the connection.
		assertEquals(-1, in.read());
		socket.close();
	}
}
