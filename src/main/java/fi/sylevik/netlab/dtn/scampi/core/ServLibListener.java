/*
 * Callback contract through which ServLib hands client requests, published messages, discovery
 * registrations and disconnects to its implementer. ServLib itself calls only seekService,
 * sendMessage, publishReceived, clientDisconnected and clientDiscoveryRegistration.
 */
package fi.sylevik.netlab.dtn.scampi.core;

public interface ServLibListener
{
	public void advertiseService(APIClientHandler handler, String service);

	public void seekService(APIClientHandler handler, String service);

	public void sendBundle(APIClientHandler handler, String service, byte[] data);

	public void sendMessage(APIClientHandler handler, String service,
						byte[] data);

	public void floatContentBuffer(APIClientHandler handler, String service, byte[] data,
						 int hops);

	public void floatContentPath(APIClientHandler handler, String service,
						 String path, int hops);

	/**
	 * Unlike the other callbacks, this one receives no client handler, only the service and the
	 * message.
	 */
	public void publishReceived(String service, SCAMPIMessageInternal message);

	public void clientDisconnected(APIClientHandler clientHandler);

	public void clientDiscoveryRegistration(APIClientHandler handler);
}
