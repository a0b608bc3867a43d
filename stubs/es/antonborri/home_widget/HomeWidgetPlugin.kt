// Stand-in for the home_widget plugin: the SharedPreferences in which the Dart side saves widget data.
package es.antonborri.home_widget

import android.content.Context
import android.content.SharedPreferences

class HomeWidgetPlugin {
    companion object {
        fun getData(context: Context): SharedPreferences =
            context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    }
}
