/*
 * Handles every inbound MQTT message on one Netty pipeline handler and tracks connection teardown.
 * For each message, channelRead looks up an optional define processer and a processer by message
 * type. The define processer's doStart may stop handling, the processer builds an ack, doProcesser
 * may stop the send, the ack is written, then doEnd runs and a publish message's buffer is
 * released. channelInactive hands the channel to the disconnect service and updates
 * ChannelStateTracker. exceptionCaught answers a read timeout with a PINGRESP, then closes the
 * channel whatever the cause.
 */
package com.ai.ipu.push.server.mqtt.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.service.ServiceLocator;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.state.ChannelStateTracker;
import com.ai.ipu.push.server.mqtt.processer.IMqttDefineProcesser;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;
import com.ai.ipu.push.server.util.LogUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.PushConstant;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.util.ReferenceCountUtil;

/**
 * Marked sharable so one instance can sit in many pipelines; it holds no per-channel fields, only
 * the static logger.
 */
@ChannelHandler.Sharable
public class MqttChannelHandler extends ChannelInboundHandlerAdapter{
	static final transient ILogger log = IpuLoggerFactory.createLogger(MqttChannelHandler.class.getName());
	

	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		super.channelRegistered(ctx);
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
		LogUtil.debug(log,"连接：[ClientId]:"+NettyAttrUtil.takeClientId(ctx.channel())+" ,channel:"+ctx.channel());
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		LogUtil.debug(log,ctx.channel(), PushConstant.LogCode.disconnCode,"连接断开");
		LogUtil.debug(log,"channel status;active:"+ctx.channel().isActive()+";registered:"+ctx.channel().isRegistered()+";open:"+ctx.channel().isOpen()+";writable:"+ctx.channel().isWritable());
		super.channelInactive(ctx);
		// Disconnect processing runs only after the inactive event has been passed on to later
		// handlers.
		ServiceLocator.getDisconnect().processDisconnect(ctx.channel());
		LogUtil.logDisconnect(log,ctx.channel());
		// If the tracker already marks this channel id as registered, the channel's state is
		// cleared; otherwise the id is marked registered instead, so the branch depends on what
		// the tracker held before the disconnect.
		if (ChannelStateTracker.isRegistered(ctx.channel().id())) {
			ChannelStateTracker.clearChannel(ctx.channel());
		} else {
			ChannelStateTracker.setRegistered(ctx.channel().id(), true);
		}
	}


	@Override
	public void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
		// Expects the upstream decoder to pass only MqttMessage objects; anything else fails this
		// cast.
		MqttMessage msg = (MqttMessage) message;
		if (msg == null || msg.fixedHeader() == null) {
			log.debug("receive "+ (msg==null?"msg is null":"msg.fixedHeader is null"));
			return;	
		}

		MqttMessage ackMessage = null;
		// Define processers are optional per-type hooks: doStart before processing, doProcesser
		// after the ack is built, doEnd last. A false from either of the first two ends handling.
		IMqttDefineProcesser dp = MqttProcesserManager.getDefineProcesser(msg.fixedHeader().messageType());
		if (dp !=null) {
			boolean isContinue = dp.doStart(ctx,msg);
			if (!isContinue) {
				log.debug("return by"+msg.fixedHeader().messageType()+"::doStart" );
				// ReferenceCountUtil.release drops one reference from a publish message and does
				// nothing for message types that are not reference counted.
				ReferenceCountUtil.release(msg);
				return;
			}
		}
		IMqttProcesser processer = MqttProcesserManager
				.getProcesser(msg.fixedHeader().messageType());
		if (processer == null) {
			log.debug("return by "+msg.fixedHeader().messageType()+"::unknown messageType" );
			ReferenceCountUtil.release(msg);
			return;
		} else {
			// The processer returns the reply to send, or null when nothing is written back.
			ackMessage = processer.process(ctx, msg);
		}
		if (PushConfig.getEnableLog()) {
			log.debug("[channelRead][ClientId]:"+NettyAttrUtil.takeClientId(ctx.channel())+",channel:"+ctx.channel());
		}
		if (dp!=null) {
			log.debug("enter doProcesser" );
			boolean isContinue = dp.doProcesser(ctx,msg,ackMessage);
			if (!isContinue) {
				log.debug("return by "+msg.fixedHeader().messageType()+"::defineProcesser return" );
				ReferenceCountUtil.release(msg);
				return;
			}
		}
		// Acks are written only while the channel is open. A DISCONNECT ack closes the channel
		// once the write completes, other acks close it only if the write fails, and an unwritable
		// channel is closed at once without sending.
		if (ackMessage != null && ctx.channel().isOpen()) {
			// 如果此消息类型是DISCONNECT则断开连接
			if (ackMessage.fixedHeader().messageType() == MqttMessageType.DISCONNECT) {
				// 断开连接
				if (ctx.channel().isWritable()) {
					log.debug("disconnect by :"+ackMessage);
					ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE);
				}else{
					log.debug("channel isn't writable.closed. [ClientId]:"+NettyAttrUtil.takeClientId(ctx.channel()));
					ctx.close();
				}

			} else {
				if (ctx.channel().isWritable()) {
					log.debug("send ackMessage by :"+ackMessage);
					ctx.writeAndFlush(ackMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
				}else{
					log.debug("channel isn't writable.closed [ClientId]:"+NettyAttrUtil.takeClientId(ctx.channel()));
					ctx.close();
				}

			}

		}
		// doEnd runs even when the ack was not sent or the channel was just closed, and it gets
		// the same ack the processer built.
		if (dp!=null) {
			log.debug("enter doEnd by "+msg.fixedHeader().messageType() );
			dp.doEnd(ctx,msg,ackMessage);
		}
		
		// 如果此消息是Publish消息，则将此消息从字节缓存中释放
		if (msg instanceof MqttPublishMessage) {
			// Only the normal path reaches here; the early returns above release a publish message
			// once instead.
			this.releasePublishMessage((MqttPublishMessage) msg);
		}
	}

	/**
	 * 从字节缓存中释放已处理过publish消息
	 * @param msg 
	 */
	private void releasePublishMessage(MqttPublishMessage msg) {
		// Calls release until the reference count reaches zero, since release returns true only
		// then. Example: with a count of 2, the first call returns false and leaves 1, and the
		// second returns true.
		boolean released = false;
		while (!released) {
			released = msg.release();
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		try {
			// ReadTimeoutHandler fires the timeout unwrapped.
			if(cause instanceof ReadTimeoutException){
				//长期未收到心跳包
				log.error(".....MQTT.......readTimeOut.............Trying reconnect to client.........");
				// Builds a PINGRESP with remaining length 0 and no variable header or payload. The
				// write closes the channel only on failure, but the close below runs in every
				// case.
				MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0);
				MqttMessage message = MqttMessageFactory.newMessage(header, null, null);
				ctx.writeAndFlush(message).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
			}
		} catch (Throwable t) {
			// Any error while building or writing the PINGRESP is logged and swallowed, so the
			// channel is still closed below.
			log.error("Trying reconnect to client", t);
            
		}
		cause.printStackTrace();
		ctx.close();
	}
	

	
}
