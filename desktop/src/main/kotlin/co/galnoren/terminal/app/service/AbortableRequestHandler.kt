package co.galnoren.terminal.app.service

import io.ktor.server.application.ApplicationCall
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.util.AttributeKey as ChannelAttributeKey

/**
 * Netty handler that runs the block a call registered with [invokeOnAbort] when the client closes
 * the connection while that call is still in flight.
 */
internal class AbortableRequestHandler : ChannelInboundHandlerAdapter() {

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        // Remembers the call of this connection, so an early close can find its abort block.
        if (msg is ApplicationCall) ctx.channel().attr(CALL_KEY).set(msg)
        super.channelRead(ctx, msg)
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        ctx.channel().attr(CALL_KEY).getAndSet(null)?.let { call ->
            call.attributes.getOrNull(ABORT_HANDLER_KEY)?.invoke()
        }
        super.channelInactive(ctx)
    }

    companion object {
        val ABORT_HANDLER_KEY = io.ktor.util.AttributeKey<() -> Unit>("AbortHandler")
        private val CALL_KEY = ChannelAttributeKey.valueOf<ApplicationCall>("AbortableCall")
    }
}
