/*
 * Sends transfer-status messages to RabbitMQ. The constructor opens a connection and channel,
 * declares a durable queue and binds it to the given exchange with the queue name as routing key.
 * sendTransferStatus publishes to that exchange with the same key, so each message reaches the
 * bound queue. setMessage builds the JSON text to publish, and closeConnection must be called when
 * done.
 */
package kr.co.dalrolix.tm.cms_tm.rabbitmq;

import java.nio.charset.StandardCharsets;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.json.simple.JSONObject;

public class AMQPmanager {
	private String queue;
	private String exchange;
	private ConnectionFactory factory = new ConnectionFactory();
	private Connection connection;
	private Channel channel;

	public AMQPmanager(String mqAddr, String username, String password, String exchange, String queue) throws Exception {
		factory.setUsername(username);
		factory.setPassword(password);
		// parseAddresses accepts a comma-separated list of host:port entries, and the client tries
		// them in order until one connects.
		connection = factory.newConnection(Address.parseAddresses(mqAddr));
		try {
			channel = connection.createChannel();
			
			this.queue = queue;
			// Arguments to queueDeclare: durable true, exclusive false, autoDelete false, so the
			// queue survives a broker restart and stays after consumers leave.
			this.exchange = exchange;
			// Queue Declare + MQ Create
			channel.queueDeclare(queue, true, false, false, null);
			// Exchange Bind
			channel.queueBind(queue, exchange, queue);
		} catch (Exception e) {
			// Close Connection: the caller gets no instance to close it
			connection.abort();
			throw e;
		}
	}
	
	// Close Connection Method
	public void closeConnection() throws Exception {
		// The isOpen checks let this run after the broker or an earlier call has already closed
		// either object.
		if (channel.isOpen()) {
			channel.close();
		}
		if (connection.isOpen()) {
			connection.close();
		}
	}
	
	// Transferring Message Algorithm Method
	public void sendTransferStatus(String message) throws Exception {
		// Only the encoding and content type are set, so delivery mode is left unset.
		AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties().builder();
		builder.contentEncoding("UTF-8");
		builder.contentType("text/plain");
		channel.basicPublish(exchange, queue, builder.build(), message.getBytes(StandardCharsets.UTF_8));
	}

	public String setMessage(String trType, String seq, String totalByte, String transfferedByte, String file,
	    String contentId, String componentType) {
	  // Every value is stored as a string, so byte counts appear quoted in the JSON; key order is
	  // not kept.
	  JSONObject obj = new JSONObject();
	
	  //file info
	  obj.put("jobType", trType);
	  obj.put("file", file);
	
	  obj.put("jobSeq", seq);
	  obj.put("contentId", contentId);
	  obj.put("componentType", componentType);
	  obj.put("totalByte", totalByte);
	  obj.put("transfferedByte", transfferedByte);
	
	  return obj.toJSONString();
	}
}
