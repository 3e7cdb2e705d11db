/*
 * Runs a Netty TCP server for MQTT on the configured port. Each accepted connection gets the same
 * pipeline: a read timeout, the MQTT decoder and encoder, and one handler instance shared by every
 * connection, so that handler must keep no per-connection state in fields. main loads the
 * processer table first, then binds, blocks until the server channel closes, and finally shuts
 * both event loop groups down.
 */
package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.handler.MqttChannelHandler;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.timeout.ReadTimeoutHandler;

public class MqttServer {

	/** 所有连接共用一个 handler **/
	private static final MqttChannelHandler handler = new MqttChannelHandler();

	public static int getMqttPort() {
		return Integer.parseInt(PushConfig.getValue("mqttPort"));
	}

	/** 每个连接的 pipeline **/
	public static void initChannel(Channel channel) {
		// ReadTimeoutHandler's int constructor takes seconds, so a value of 1 closes a silent
		// connection after one second; a missing key makes parseInt throw.
		int readTimeout = Integer.parseInt(PushConfig.getValue("readTimeout"));
		channel.pipeline().addLast(new ReadTimeoutHandler(readTimeout), new MqttDecoder(), MqttEncoder.INSTANCE, handler);
	}

	public static void main(String[] args) throws InterruptedException {
		// 先加载处理器：自定义处理器加载不了就不启动
		MqttProcesserManager.getProcesser(MqttMessageType.CONNECT);
		// The getProcesser call above runs the manager's static block, so a defineProcesser class
		// that cannot be loaded throws before any event loop group is created or port bound.
		EventLoopGroup bossGroup = new NioEventLoopGroup(1);
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		try {
			ServerBootstrap bootstrap = new ServerBootstrap().group(bossGroup, workerGroup)
					.channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel channel) {
							MqttServer.initChannel(channel);
						}
					});
			// sync() waits for the bind, so the message prints only once the port is open; if the
			// bind fails it throws here, and the finally block still shuts both groups down.
			Channel server = bootstrap.bind(getMqttPort()).sync().channel();
			System.out.println("MQTT push server listening on port " + getMqttPort());
			server.closeFuture().sync();
		} finally {
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}
}
