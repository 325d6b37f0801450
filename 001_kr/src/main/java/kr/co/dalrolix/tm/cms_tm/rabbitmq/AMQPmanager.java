package kr.co.dalrolix.tm.cms_tm.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.json.simple.JSONObject;

/**
 * AMQP 이용해서 전송상태 보고하기 위한 클래스
 */
public class AMQPmanager {
    private String queue;
    private String exchange;
    private ConnectionFactory factory = new ConnectionFactory();
    private Connection connection;
    private Channel channel;
        
    public AMQPmanager(String mqAddr, String username, String password, String exchange, String queue) throws Exception {
        factory.setUsername(username);
        factory.setPassword(password);
        this.connection = factory.newConnection(Address.parseAddresses(mqAddr));
        try {
            this.channel = connection.createChannel();
            this.queue=queue;
            this.exchange=exchange;                
            // The queue is declared durable, non-exclusive and not auto-deleted. The exchange is not
            // declared here, so it must already exist or the bind fails.
            channel.queueDeclare(this.queue, true, false, false, null);
            // The queue name doubles as the routing key, and sendTransferStatus publishes with that
            // same key, so messages land in this queue.
            channel.queueBind(this.queue, this.exchange, this.queue); 
        } catch (Exception e) {
            // the caller gets no instance to close, and an open connection keeps the program running
            connection.abort();
            throw e;
        }
    }
    
    /**
     * AMQP 연결 해제
     * @return void
     */
    public void closeConnection() throws Exception {
        // Close the channel before the connection; the isOpen checks let repeated calls skip what
        // is already closed.
        if (channel.isOpen()) channel.close();
        if (connection.isOpen()) connection.close();
    }  
    
     /**
     * JSON문자열을 이용해서 Transfer Status 전송
     * @param message
     * @return void
     */
    public void sendTransferStatus(String message) throws Exception {
        AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties().builder();
        // The declared encoding must match the charset used for the bytes below.
        builder.contentEncoding("EUC-KR");
        builder.contentType("text/plain");
        channel.basicPublish(exchange, queue, builder.build(), message.getBytes("EUC-KR"));             
    }

    /**
     * 업무유형과 필수정보를 이용해서 JSON문자열로 변환
     * @param trType
     * @param seq
     * @param totalByte
     * @param transfferedByte
     * @param file
     * @param contentId
     * @param componentType
     * @return String
     */
    public String setMessage(String trType, String seq, String totalByte, String transfferedByte, String file, String contentId, String componentType) {
        JSONObject obj = new JSONObject();
        
        obj.put("jobType", trType);
        obj.put("file", file);
        obj.put("jobSeq", seq);
        obj.put("contentId", contentId);
        obj.put("componentType", componentType);
        // Sizes go in as strings, so consumers get JSON strings, not numbers, under these exact
        // key spellings.
        obj.put("totalByte", totalByte);
        obj.put("transfferedByte", transfferedByte);
        
        return obj.toJSONString();
    }
}
