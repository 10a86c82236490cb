/*
 * Lets the user choose one kind of alarm threshold from a spinner, enter its value, and send it as
 * a text command over MQTT on the topic named by R.string.cmdTopic. onCreate wires all of it: the
 * spinner stores a shared selectedId and shows the matching input panel, the accept button
 * validates the fields for that id and calls publish, and the fence switch either reveals the
 * coordinate fields or sends a disable command. For the fence, a WebView loads a local map page
 * whose script calls back into WebAppInterface. Its load-finished callback triggers
 * getCurrentLocation, which converts the device position and pushes it into the page, and its
 * selection callback fills the longitude and latitude fields. Typing a radius redraws the circle
 * in the page through evaluateJavascript.
 */
package com.dravovel.HomeMonitoringElderly

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

/**
 * Both lateinit fields are assigned in onCreate, so nothing may touch them before it runs.
 */
class ModifyThresholdActivity : AppCompatActivity() {
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Map page view, used by the radius watcher, back handling and getCurrentLocation, all of
     * which are triggered only by later user or page events.
     */
    internal  lateinit var  webView: WebView

    companion object {
        /**
         * Request code sent with the fine-location permission request in
         * requestLocationPermission.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 100
    }

    /**
     * Bridge object exposed to the map page as AndroidInterface; it holds the activity and the two
     * coordinate fields so page callbacks can write into the form.
     */
    class WebAppInterface(
        private val activity: ModifyThresholdActivity,
        private val thresholdEditTextNumberMapLng: EditText,
        private val thresholdEditTextNumberMapLat: EditText
    ) {
        /**
         * Called by page script with the picked coordinates as strings. JavaScript interface calls
         * arrive off the main thread, so the EditText updates are posted with runOnUiThread. The
         * strings are copied as they are, and only the accept button validates them later.
         */
        @android.webkit.JavascriptInterface
        fun onLocationSelected(lng: String, lat: String) {
            activity.runOnUiThread {
                thresholdEditTextNumberMapLng.setText(lng)
                thresholdEditTextNumberMapLat.setText(lat)
            }
        }
        /**
         * Called by the page once it has loaded; it asks the activity for the device location,
         * which in turn evaluates script in this same page.
         */
        @android.webkit.JavascriptInterface
        fun onloadfinish()
        {
            Log.d("WebView", "onloadfinish()")
            activity.getCurrentLocation()
        }
    }

    // true为深色模式
    private fun Context.isDarkMode(): Boolean {
        // Masks out only the night bits of uiMode, so other mode flags do not affect the result;
        // an undefined night mode counts as light.
        return (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
    }
    // true为浅色模式，false为深色模式
    private fun Activity.setStatusBarTextColor(isLightMode: Boolean) {
        val decorView = window.decorView
        // Assigns the whole flag set, replacing the flags set earlier in onCreate, so
        // LAYOUT_STABLE is not kept; LIGHT_STATUS_BAR makes the status bar icons dark for a light
        // background.
        decorView.systemUiVisibility = when {
            isLightMode -> View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else -> View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    /**
     * All listeners below share local views and the selectedId variable, so what the accept button
     * sends depends on the last spinner selection and the switch state at the moment of the press.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_threshold)

        // Makes the window resize when the soft keyboard opens instead of letting it cover the
        // content.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Draws the layout under a transparent status bar; FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
        // needed for statusBarColor to take effect.
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
        }

        // The bar itself is transparent, so a light theme gets dark status bar icons and a dark
        // theme gets light ones.
        if (!isDarkMode()){
            //设置状态栏字体颜色（深色 & 透明）。
            setStatusBarTextColor(true)
        }else{
            //设置状态栏字体颜色（浅色 & 透明）。
            setStatusBarTextColor(false)
        }

        // Shared between the spinner listener and the accept button. It holds -1 until a selection
        // is reported, and otherwise the ArrayAdapter item id, which equals the position: 0 to 3
        // for the four items below.
        var selectedId = -1L
        // 获取Spinner组件并设置适配器
        val spinner: Spinner = findViewById(R.id.spinnerId)
        // Order matters: the accept button and the spinner listener both branch on the position,
        // so the fence item must stay at index 3.
        val items = listOf("温度", "电量", "甲烷", "电子围栏")
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            items
        )
        spinner.adapter = adapter
        val setTempLinearLayout: LinearLayout = findViewById(R.id.setTempLayout)
        val setBatLinearLayout: LinearLayout = findViewById(R.id.setBatLayout)
        val setCH4LinearLayout: LinearLayout = findViewById(R.id.setCh4Layout)
        val setMapLayout: LinearLayout = findViewById(R.id.setMapLayout)
        val mapLonLayout: LinearLayout = findViewById(R.id.mapLonLayout)
        val mapLatLayout: LinearLayout = findViewById(R.id.mapLatLayout)
        val mapRangeLayout: LinearLayout = findViewById(R.id.mapRangeLayout)
        val setHeartLayout: LinearLayout = findViewById(R.id.setHeartLayout)

        // 获取EditText的引用
        val editTextTempH: EditText = findViewById(R.id.thresholdEditTextNumberTempH)
        val editTextTempL: EditText = findViewById(R.id.thresholdEditTextNumberTempL)
        val editTextBat: EditText = findViewById(R.id.thresholdEditTextNumberBat)
        val editTextCH4: EditText = findViewById(R.id.thresholdEditTextNumberCh4)
        val editTextHeartL: EditText = findViewById(R.id.thresholdEditTextNumberHeartL)
        val editTextHeartH: EditText = findViewById(R.id.thresholdEditTextNumberHeartH)
        val editTextLng: EditText = findViewById(R.id.thresholdEditTextNumberMapLng)
        val editTextLat: EditText = findViewById(R.id.thresholdEditTextNumberMapLat)
        val editTextRang: EditText = findViewById(R.id.thresholdEditTextNumberMap)
        val btnLocation: Button = findViewById(R.id.mapChooseButton)
        val mapSwitch: Switch = findViewById(R.id.mapSwitch1)

        // Initial state matches position 0 with the fence switch off: only the temperature panel
        // is visible.
        mapLonLayout.visibility = View.GONE
        mapLatLayout.visibility = View.GONE
        mapRangeLayout.visibility = View.GONE
        setTempLinearLayout.visibility = View.VISIBLE
        setBatLinearLayout.visibility = View.GONE
        setCH4LinearLayout.visibility = View.GONE
        setMapLayout.visibility = View.GONE
        setHeartLayout.visibility = View.GONE

        // Checking the switch only reveals the coordinate and radius fields, and nothing is sent
        // until the accept button is pressed. Unchecking sends the disable command at once and
        // hides the fields. The toast appears only when publish accepted the message.
        mapSwitch.setOnClickListener{
            if(mapSwitch.isChecked) {
                Toast.makeText(this, "请设置电子围栏", Toast.LENGTH_SHORT).show()
                mapLonLayout.visibility = View.VISIBLE
                mapLatLayout.visibility = View.VISIBLE
                mapRangeLayout.visibility = View.VISIBLE
            }else {
                //关闭电子围栏
                val topic = resources.getString(R.string.cmdTopic)
                val msg = "HMFRF=0"
                if (publish(topic, msg))
                    Toast.makeText(this, "关闭电子围栏!", Toast.LENGTH_SHORT).show()
                mapLonLayout.visibility = View.GONE
                mapLatLayout.visibility = View.GONE
                mapRangeLayout.visibility = View.GONE
            }
        }
        val btnAccept: Button = findViewById(R.id.thresholdButton)
        // Redraws the map circle on each edit of the radius field.
        editTextRang.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // 在文本改变之前执行的操作
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Empty text is ignored. Any non-digit character, including a minus sign or
                // decimal point, only sets the field error and leaves the map unchanged. For "300"
                // the page receives clearCircles() and then setCircle(300).
                val input = s.toString()
                // 仅允许输入数字
                if (input.isNotEmpty() && !input.matches(Regex("\\d+"))) {
                    editTextRang.error = "仅允许输入数字"
                }
                else if(input.isNotEmpty())
                {
                    // 在文本改变时执行的操作
                    webView.evaluateJavascript("javascript:clearCircles()") { result ->
                        // 处理 JavaScript 方法的返回值
                        Log.d("WebView", "JavaScript Result: $result")
                    }
                    // The regex check above guarantees digits only, so toBigInteger cannot throw,
                    // even for values beyond Int range that the accept button would later reject.
                    webView.evaluateJavascript("javascript:setCircle(${editTextRang.text.toString().toBigInteger()})") { result ->
                        // 处理 JavaScript 方法的返回值
                        Log.d("WebView", "JavaScript Result: $result")
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // 在文本改变之后执行的操作
            }
        })

        // Assigned after the radius watcher that uses it is registered; this works because the
        // watcher runs only on later text changes.
        webView = findViewById(R.id.mapWebView)
        // 设置Spinner的选择监听器
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // A Spinner normally reports its initial position 0 once after layout, which moves
            // selectedId off -1 soon after the screen opens.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // 选定的项目的ID
                selectedId = id

                // 选定的项目本身
                val item = parent.getItemAtPosition(position)

                Log.d("SpinnerExample", "Selected item ID: $selectedId")
                Log.d("SpinnerExample", "Selected item position: $position")
                Log.d("SpinnerExample", "Selected item: $item")
                // -1 leaves the layout untouched; every other handled id makes exactly one of the
                // five panels visible.
                if(selectedId.toInt()==-1)
                {

                }
                else if(selectedId.toInt() == 0){
                    setTempLinearLayout.visibility = View.VISIBLE
                    setBatLinearLayout.visibility = View.GONE
                    setCH4LinearLayout.visibility = View.GONE
                    setMapLayout.visibility = View.GONE
                    setHeartLayout.visibility = View.GONE
                }
                else if(selectedId.toInt() == 1)
                {
                    setTempLinearLayout.visibility = View.GONE
                    setBatLinearLayout.visibility = View.VISIBLE
                    setCH4LinearLayout.visibility = View.GONE
                    setMapLayout.visibility = View.GONE
                    setHeartLayout.visibility = View.GONE
                }
                else if(selectedId.toInt() == 2){
                    setTempLinearLayout.visibility = View.GONE
                    setBatLinearLayout.visibility = View.GONE
                    setCH4LinearLayout.visibility = View.VISIBLE
                    setMapLayout.visibility = View.GONE
                    setHeartLayout.visibility = View.GONE
                }
                else if(selectedId.toInt() == 3){
                    setTempLinearLayout.visibility = View.GONE
                    setBatLinearLayout.visibility = View.GONE
                    setCH4LinearLayout.visibility = View.GONE
                    setMapLayout.visibility = View.VISIBLE
                    setHeartLayout.visibility = View.GONE
                }
                else if(selectedId.toInt() == 4){
                    setTempLinearLayout.visibility = View.GONE
                    setBatLinearLayout.visibility = View.GONE
                    setCH4LinearLayout.visibility = View.GONE
                    setMapLayout.visibility = View.GONE
                    setHeartLayout.visibility = View.VISIBLE
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // 当没有任何选项被选中时执行的代码
            }
        }

        // 初始化FusedLocationProviderClient
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)



        // Each press reconfigures the WebView, reloads the map page and registers a new
        // WebAppInterface under the name AndroidInterface, which the page script uses for its
        // callbacks. JavaScript must be enabled for those callbacks and for evaluateJavascript.
        btnLocation.setOnClickListener {

            // 配置WebView
            webView.settings.javaScriptEnabled = true
            webView.webViewClient = WebViewClient()
            webView.webChromeClient = WebChromeClient()

            // 加载地图HTML文件
            webView.loadUrl("file:///android_asset/map_picker.html")
            // 添加JavaScript接口
            webView.addJavascriptInterface(WebAppInterface(this, editTextLng, editTextLat), "AndroidInterface")

        }

        btnAccept.setOnClickListener {
            // 根据selectedId执行相应的操作
            if(selectedId.toInt()==-1) {
                Toast.makeText(this, "请选择一个阈值", Toast.LENGTH_SHORT).show()
            }
            else if (selectedId.toInt()==0) {
                // Accepts 1 to 50: "30" passes, while "0", "51" and "abc" (parsed as 0) fail. The
                // high and low values are checked and sent separately, so one can be sent while
                // the other is rejected.
                if (editTextTempH.text.isNotEmpty() && editTextTempH.text.toString()
                        .toIntOrNull() ?: 0 <= 50 && editTextTempH.text.toString().toIntOrNull() ?: 0 > 0
                ) {
                    // 处理选中ID为 0 的操作
                    val topic = resources.getString(R.string.cmdTopic)
                    val msg = "HMTH=" + editTextTempH.text.toString().toInt() + "\n"
                    if (publish(topic, msg))
                        Toast.makeText(this, "发送成功!", Toast.LENGTH_SHORT).show()
                }
                else{
                    Toast.makeText(this, "温度阈值有误\n请重新输入!", Toast.LENGTH_SHORT).show()
                }
                // Blocks the main thread for 500 ms between the two sends, whether or not the
                // first one was sent.
                SystemClock.sleep(500)
                if (editTextTempL.text.isNotEmpty() && editTextTempL.text.toString()
                        .toIntOrNull() ?: 0 <= 50 && editTextTempL.text.toString().toIntOrNull() ?: 0 > 0
                ) {
                    // 处理选中ID为 0 的操作
                    val topic = resources.getString(R.string.cmdTopic)
                    val msg = "HMTL=" + editTextTempL.text.toString().toInt() + "\n"
                    if (publish(topic, msg))
                        Toast.makeText(this, "发送成功!", Toast.LENGTH_SHORT).show()
                }
                else{
                    Toast.makeText(this, "温度阈值有误\n请重新输入!", Toast.LENGTH_SHORT).show()
                }

            }
            else if(selectedId.toInt()==1) {
                // The battery range is 5 to 80 inclusive, so "4" and "81" are rejected.
                if (editTextBat.text.isNotEmpty() && editTextBat.text.toString()
                        .toIntOrNull() ?: 0 <= 80 && editTextBat.text.toString().toIntOrNull() ?: 0 >= 5
                ) {
                    // 处理选中ID为 1 的操作
                    val topic = resources.getString(R.string.cmdTopic)
                    val msg = "HBTL=" + editTextBat.text.toString().toInt() + "\n"
                    if (publish(topic, msg))
                        Toast.makeText(this, "发送成功!", Toast.LENGTH_SHORT).show()
                }
                else{
                    Toast.makeText(this, "电量阈值有误\n请重新输入!", Toast.LENGTH_SHORT).show()
                }
            }
            else if(selectedId.toInt()==2) {
                // The methane range is 1 to 5000 inclusive.
                if (editTextCH4.text.isNotEmpty() && editTextCH4.text.toString()
                        .toIntOrNull() ?: 0 <= 5000 && editTextCH4.text.toString().toIntOrNull() ?: 0 >= 1
                ) {
                    val topic = resources.getString(R.string.cmdTopic)
                    val msg = "HCH=" + editTextCH4.text.toString().toInt() + "\n"
                    if (publish(topic, msg))
                        Toast.makeText(this, "发送成功!", Toast.LENGTH_SHORT).show()
                }
                else{
                    Toast.makeText(this, "范围有误\n请重新输入!", Toast.LENGTH_SHORT).show()
                }
            }
            else if (selectedId.toInt()==3){
                // With the switch off this branch does nothing, not even an error toast; disabling
                // the fence is handled by the switch itself.
                if(mapSwitch.isChecked)
                {
                    // Longitude must be above 0 and at most 180, latitude above 0 and at most 90,
                    // and the radius 1 to 65535 as an Int. Zero or negative coordinates are
                    // therefore rejected.
                    if (editTextLng.text.isNotEmpty() && editTextLng.text.toString()
                            .toDoubleOrNull() ?: 0.0 <= 180 && editTextLng.text.toString().toDoubleOrNull() ?: 0.0 > 0
                    ) {
                        if (editTextLat.text.isNotEmpty() && editTextLat.text.toString()
                                .toDoubleOrNull() ?: 0.0 <= 90 && editTextLat.text.toString().toDoubleOrNull() ?: 0.0 > 0
                        ) {
                            if (editTextRang.text.isNotEmpty() && editTextRang.text.toString()
                                    .toIntOrNull() ?: 0 <= 65535 && editTextRang.text.toString().toIntOrNull() ?: 0 > 0
                            ) {
                                // 处理选中ID为 3 的操作
                                val point = CoordinateTransform().bd09ToWgs84(
                                    editTextLng.text.toString().toDouble(),
                                    editTextLat.text.toString().toDouble()
                                )
                                // The command carries the pair returned by bd09ToWgs84, not the
                                // typed text, followed by the radius, all comma-separated.
                                // getCurrentLocation applies wgs84ToBd09 in the opposite direction
                                // before showing a position on the map.
                                val topic = resources.getString(R.string.cmdTopic)
                                val msg =
                                    "HFRM=" + point[0] + "," + point[1] + "," + editTextRang.text.toString()
                                        .toInt() + "\n"
                                if (publish(topic, msg))
                                    Toast.makeText(this, "发送成功!", Toast.LENGTH_SHORT).show()
                                // Leaves the listener after a valid send, so the shared error
                                // toast below is reached only when one of the three nested checks
                                // failed.
                                return@setOnClickListener
                            }
                        }
                    }
                    Toast.makeText(this, "电子围栏有误\n请重新输入!", Toast.LENGTH_SHORT).show()
                }
            }

        }
    }

    // WebView可后退时先后退，否则执行默认返回
    override fun onBackPressed() {
        // Steps back through pages loaded in the map WebView before leaving the screen.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Up simply finishes this activity and returns true to mark the event handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        this.finish()
        return true
    }

    /**
     * QoS 1 and not retained by default. The publish is asynchronous: it returns true when the message
     * is handed to the client, and callers then show their success toast. A failure is reported later
     * through onFailure, or at once, with false, when the client refuses it (for example, disconnected).
     */
    private fun publish(topic: String, msg: String, qos: Int = 1, retained: Boolean = false): Boolean {
        // Only MqttException is caught, which yields false and a toast; any other exception thrown
        // by the client propagates out of this method.
        try {
            val message = MqttMessage()
            message.payload = msg.toByteArray()
            message.qos = qos
            message.isRetained = retained
            // Uses the client held by MainActivity; this screen neither connects nor closes it, so
            // it depends on MainActivity having set it up.
            MainActivity.mqttClient.publish(
                topic,
                message,
                null,
                object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        Log.d(ContentValues.TAG, "$msg published to $topic")
                    }

                    // Shows the same toast as the catch block, but this can come after the caller
                    // has already shown its success toast.
                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        Log.d(ContentValues.TAG, "Failed to publish $msg to $topic")
                        Toast.makeText(applicationContext, "发送失败，请检查网络连接", Toast.LENGTH_SHORT).show()
                    }
                })
        } catch (e: MqttException) {
            e.printStackTrace()
            Toast.makeText(applicationContext, "发送失败，请检查网络连接", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Called from the page's load callback. Without fine-location permission it only requests it
     * and returns. Otherwise it reads the last known fix, which may be null, for example when no
     * fix is cached.
     */
    internal fun getCurrentLocation() {

        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {

            // 没有权限，请求权限
            requestLocationPermission()
        }
        else {
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        // 获取到位置信息
                        val lng: Double = location.longitude
                        val lat: Double = location.latitude
                        var lngBd09 : Double = 0.0
                        var latBd09 : Double = 0.0
                        // A fix with longitude or latitude at or below 1 is not converted, and the
                        // page receives 0.0, 0.0. For example, a fix at (116.40, 39.90) is
                        // converted, while one at (-73.9, 40.7) is not.
                        if((lng > 1) && (lat > 1)) {
                            val point: List<Double> =
                                CoordinateTransform().wgs84ToBd09(lng, lat)
                            Log.d(ContentValues.TAG, "转百度坐标系：$point")
                             lngBd09 = point[0]
                             latBd09 = point[1]
                        }

                        Log.d("getCurrentLocation", "位置: $lngBd09, $latBd09")

                        // Sets the page globals lng and lat, then recentres the map and draws a
                        // circle with the fixed argument 500 at the same point. Each call is
                        // asynchronous, and only its result is logged.
                        webView.evaluateJavascript("javascript:lng = $lngBd09") { result ->
                            // 处理 JavaScript 方法的返回值
                            Log.d("WebView", "JavaScript Result: $result")
                        }
                        webView.evaluateJavascript("javascript:lat = $latBd09") { result ->
                            // 处理 JavaScript 方法的返回值
                            Log.d("WebView", "JavaScript Result: $result")
                        }
                        // 异步执行 JavaScript 代码
                        webView.evaluateJavascript("javascript:updateMap($lngBd09, $latBd09)") { result ->
                            // 处理 JavaScript 方法的返回值
                            Log.d("WebView", "JavaScript Result: $result")
                        }
                        webView.evaluateJavascript("javascript:drawCircle($lngBd09, $latBd09,500)") { result ->
                            // 处理 JavaScript 方法的返回值
                            Log.d("WebView", "JavaScript Result: $result")
                        }

                    } else {
                        // Reached when the provider has no last location; the map stays as loaded.
                        Toast.makeText(this, "无法获取位置", Toast.LENGTH_SHORT).show()
                    }
                }
        }
    }

    /**
     * Asks for fine location only, under LOCATION_PERMISSION_REQUEST_CODE. The prompt is shown
     * asynchronously, and this method returns at once.
     */
    private fun requestLocationPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
            LOCATION_PERMISSION_REQUEST_CODE
        )
    }

}
