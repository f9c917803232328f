package co.galnoren.terminal.app.service

import io.ktor.server.application.ApplicationCall
import io.ktor.util.AttributeKey
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter

/**
 * Netty handler added last to each connection's pipeline ("cancellationDetector"). It keeps the
 * call the connection is serving; when the client closes the connection before that call's
 * response is sent, it runs the block the call stored with [invokeOnAbort].
 *
 * One instance per connection, so it is not sharable.
 */
internal class AbortableRequestHandler : ChannelInboundHandlerAdapter() {

    /** The latest call read on this connection; read and written on the channel's event loop. */
    private var call: ApplicationCall? = null

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        // The engine hands each new call down the pipeline; this handler is the last to see it.
        if (msg is ApplicationCall) {
            call = msg
        } else {
            super.channelRead(ctx, msg)
        }
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        val current = call
        call = null
        // A call whose response has gone out finished normally: nothing to abort.
        if (current != null && !current.response.isSent) {
            current.attributes.getOrNull(ABORT_HANDLER_KEY)?.invoke()
        }
        super.channelInactive(ctx)
    }

    companion object {
        /** Where [invokeOnAbort] stores the block to run when the client goes away. */
        val ABORT_HANDLER_KEY = AttributeKey<() -> Unit>("AbortHandler")
    }
}
