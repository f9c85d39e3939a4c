/*
 * Callbacks for connection events: connect, disconnect with exception, received text.
 */
package fourier.milabx.notification.network.asyncsocket;

public interface ConnectionHandler {
	void didConnect();
	void didDisconnect(Exception x);
	void didReceiveData(String data);
}
