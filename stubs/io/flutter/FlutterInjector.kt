// Stand-in for Flutter's injector: the loader gives the key under which a Flutter asset is packed
// in the APK's assets.
package io.flutter

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    class FlutterLoader {
        fun getLookupKeyForAsset(asset: String): String = "flutter_assets/$asset"
    }

    companion object {
        private val instance = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = instance
    }
}
