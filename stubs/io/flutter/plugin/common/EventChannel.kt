// Stand-in for Flutter's EventChannel: registers its stream handler on the messenger under its name.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun endOfStream()
    }
}
