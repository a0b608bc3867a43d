// Stand-in for Flutter's messenger: keeps each channel's handler and plays the Dart side, delivering
// method calls and event-channel listens to it as the engine would.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = LinkedHashMap<String, Any>()

    fun setMessageHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] as MethodChannel.MethodCallHandler?
        if (handler == null) result.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), result)
    }

    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink) {
        (handlers[channel] as EventChannel.StreamHandler).onListen(arguments, events)
    }

    fun cancel(channel: String, arguments: Any?) {
        (handlers[channel] as EventChannel.StreamHandler).onCancel(arguments)
    }
}
