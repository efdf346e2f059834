package com.ixdavex.commons.aider.net.tcpserver;

import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>A <code>ClientContextHandler</code> class encapsulates a singleton pattern to manage the internal map of ClientContext objects for the TcpServer.</p>
 * 
 * <p>A ClientContext is measured per connected socket and is assigned to the SocketChannel fd as the key. The internal map is not threadsafe!</p>
 *
 */
public class ClientContextHandler {
	
	/**
	 * Created when the class loads, so every TcpServer in the process shares this one map.
	 */
	private static ClientContextHandler instance = new ClientContextHandler();
	private Map<SocketChannel, ClientContext> map = null;
	
	/**
	 * <p>A private default constructor. Needed for singleton pattern.</p>
	 */
	private ClientContextHandler() {
		map = new HashMap<SocketChannel, ClientContext>();
	}
	
	/**
	 * <p>Return the single instance of this class</p>
	 * @return the shared <code>ClientContextHandler</code> object
	 */
	public static ClientContextHandler getHandler() {
		return instance;
	}
	
	/**
	 * <p>Store the ClientContext object against its SocketChannel, unless one is already stored</p>
	 * @param ctx Valid @link ClientContext object
	 */
	public void addContext(ClientContext ctx) {
		// A second context for a channel that is already stored is ignored and the first one stays
		// bound, so callers should read back through getContext rather than keep the object they
		// passed.
		if(!map.containsKey(ctx.getChannel())) {
			map.put(ctx.getChannel(), ctx);//1-1 mapping
		}
	}
	
	/**
	 * <p>Return the ClientContext object stored against the given SocketChannel</p>
	 * @param channel Valid @link SocketChannel object
	 * @return @link ClientContext object or null if none is stored
	 */
	public ClientContext getContext(SocketChannel channel) {
		return map.get(channel);
	}
	
	/**
	 * <p>Remove the ClientContext object at the private map against the given SocketChannel object. 
	 * Also usually called by the overriden socket channel listener's onDisconnect function.</p>
	 * @param channel Valid @link SocketChannel object
	 * @return @link ClientContext object associated with the SocketChannel object
	 */
	public ClientContext removeContext(SocketChannel channel) {
		// Returns null when nothing was stored for the channel.
		return map.remove(channel);
	}
	
	/**
	 * <p>Return the collection of connected socket backed by the ClientContext objects retrieved from the private map</p>
	 * @return @link Collection of @link ClientContext objects
	 */
	public Collection<ClientContext> getContextList() {
		// This is the HashMap's values view, so later adds and removes show through it.
		return map.values();
	}
	
	/**
	 * <p>Checks if the map holds the given SocketChannel as a key</p>
	 * @param channel Valid @link SocketChannel object
	 * @return true Key found in the private map
	 */
	public boolean containsKey(SocketChannel channel) {
		return map.containsKey(channel);
	}
}
