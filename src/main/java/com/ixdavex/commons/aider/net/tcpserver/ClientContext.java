package com.ixdavex.commons.aider.net.tcpserver;

import java.io.ByteArrayOutputStream;
import java.nio.channels.SocketChannel;

/**
 * <p>A <code>ClientContext</code> class represents the client connection context with the TcpServer.</p>
 *
 */
public class ClientContext {

	private SocketChannel socket = null;
	private ByteArrayOutputStream out = null;
	
	/**
	 * <p>Default constructor.</p>
	 * @param schannel valid <code>SocketChannel</code> object
	 * 
	 */
	public ClientContext(SocketChannel schannel) {
		socket = schannel;
		// Each context owns its own buffer, so bytes appended for one connection stay separate
		// from every other connection's until clearPacket resets them.
		out = new ByteArrayOutputStream();
	}

	/**
	 * 
	 * <p>Binds the given channel to this context.</p>
	 * 
	 * @param schannel
	 */
	protected void setChannel(SocketChannel schannel) {
		socket = schannel;
	}
	
	/**
	 * <p>Return the currently bound channel</p>
	 * @return valid <code>SocketChannel</code> object
	 */
	public SocketChannel getChannel() {
		return socket;
	}
	
	/**
	 * <p>Appends the received byte array to the stream</p>
	 * @param data valid Byte array object
	 * @param offset valid index value
	 * @param length Length of the byte array
	 * 
	 * @see java.io.ByteArrayOutputStream
	 */
	public void appendPacket(byte[] data, int offset, int length) {
		try {
			// The buffer grows as needed. An offset or length outside data throws here, and
			// nothing is appended.
			out.write(data, offset, length);
		}
		catch (Exception ex) {
			;
		}
	}
	
	/**
	 * <p>Get the complete byte array stored in the stream</p>
	 * @return valid Byte array, empty if nothing has been appended
	 */
	public byte[] getPacket() {
		return out.toByteArray();
	}
	
	/**
	 * <p>Clears the stream</p>
	 */
	public void clearPacket() {
		try {
			// Clear the stream
			out.flush();
			// The count drops to zero, so the next getPacket returns only bytes appended after
			// this call.
			out.reset();
		}
		catch (Exception ex) {
			;
		}
	}
}
