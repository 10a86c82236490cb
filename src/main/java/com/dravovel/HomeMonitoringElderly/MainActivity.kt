/*
 * Shows live readings sent as JSON over MQTT by two sources: a monitored person's device (state,
 * temperature, heart rate, battery, distance, location) and a methane and door sensor. When either
 * source reports a warning, it plays a looping alarm sound, shows a warning label and opens a
 * modal dialog. onCreate sets up the window, preloads the alarm and calls connect, which builds
 * the client kept in the shared companion field, installs the message callback that parses
 * payloads and updates views, and subscribes once the broker accepts the connection. Converted
 * coordinates are kept in the BD-09 fields, which the address-query and map buttons read. The door
 * switch and the other helpers publish through that same client, so connect must run first.
 */
package com.dravovel.HomeMonitoringElderly

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.media.AudioAttributes
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import info.mqtt.android.service.Ack
import info.mqtt.android.service.MqttAndroidClient
import kotlin.random.Random
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Last warning level acted on (0 or 1); the message callback compares each new level with it
     * so the sound and label change only on a transition, not on every message.
     */
    var warningTemp = 0
    /**
     * Latest flag from a payload whose id contains "ch4" (0 black, 1 red, 2 orange text); it
     * persists between messages, so a device payload alone cannot clear a methane warning.
     */
    var ch4Flag = 0

    /**
     * Raw lon/lat from the device payload, parsed from strings before ddmmtoddd; values of 0.1 or
     * less are treated as no position fix.
     */
    var longitude: Double = 0.0 // 经度
    var latitude: Double = 0.0 // 纬度
    /**
     * Converted coordinates read by both buttons and the lng/lat labels; they stay 0.0 until a
     * payload with a fix arrives and are reset to 0.0 when the fix is lost, which is why the
     * buttons require values above 1.
     */
    var longitudeBd09: Double = 0.0 // 经度
    var latitudeBd09: Double = 0.0 // 纬度

    @SuppressLint("HandlerLeak")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 沉浸式状态栏
        val window: Window = this.window
        // Drops translucency and lets the layout extend under the status bar, then draws a
        // transparent bar background so content shows through it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) //将这个flag去掉
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) //添加这个flag
        window.statusBarColor = Color.TRANSPARENT

        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)  //设置音频
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build()
        val soundPool = SoundPool.Builder() //创建SoundPool
            .setMaxStreams(3)
            .setAudioAttributes(audioAttributes)
            .build()
        // Loads the alarm from assets once; the returned id is handed to connect, and every
        // reconnect reuses this same pool and id.
        val soundID = soundPool.load(assets.openFd("warning.mp3"), 1) //预加载音频

        val addressQueryButton = findViewById<Button>(R.id.addressQueryButton) // 查询地址按钮
        val mapButton = findViewById<Button>(R.id.mapButton) // 打开百度地图按钮
        val addressTextView = findViewById<TextView>(R.id.addressTextView) // 地址显示

        // 根据深色模式设置状态栏文字颜色
        if (!isDarkMode(this)) { setStatusBarTextColor(this, true) }
        else { setStatusBarTextColor(this, false) }

        // connect looks views up by id, so it must follow setContentView, and it assigns the
        // shared client before any door-switch click can publish.
        connect(soundPool, soundID, this, this)

        // Created on the main thread, so handleMessage runs there and may touch addressTextView;
        // the request thread posts its result here instead of updating the view itself.
        @SuppressLint("HandlerLeak")
        var handler: Handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                // Only what = 1 carries a result; its "address" string goes straight into the
                // view, including an empty string when nothing was found.
                when (msg.what) {
                    1 -> {
                        val data:Bundle = msg.data
                        val value = data.getString("address")
                        addressTextView.text = value
                    }
                }
            }
        }

        // 逆地理编码查询当前位置地址
        addressQueryButton.setOnClickListener {
            // The BD-09 fields start at and reset to 0.0, so this gate rejects queries until the
            // device has reported a position.
            if (longitudeBd09 > 1 && latitudeBd09 > 1) {
                addressTextView.text = "正在查询......"
                // The HTTP request runs on its own thread because network calls are not allowed on
                // the main thread; the result returns through handler.
                val requestThread: Thread = object : Thread() {
                    override fun run() {
                        // The host can be overridden with the geocoderUrl system property;
                        // location is sent latitude first, then longitude.
                        var url: String =
                            "${System.getProperty("geocoderUrl", "https://h5gw.map.qq.com")}/ws/geocoder/v1/?location=$latitudeBd09,$longitudeBd09&get_poi=1&key=YOUR_API_KEY&apptag=lbs_geocoder"

                        val myRequest = MyRequest()
                        var json = myRequest[url]

                        Log.d("addressQuery",json)
                        // On an empty response no message is posted, so the label keeps showing
                        // the querying text.
                        if (json.isNotEmpty()) {
                            val responseObject = JSONObject(json)
                            val status = responseObject.getInt("status")

                            var value = ""
                            // Status 0 is success: the text becomes the first POI's address
                            // followed by its title, or empty when poi_count is 0; status 348
                            // gives an out-of-range message and any other status an empty string.
                            if (status == 0) {
                                var result = responseObject.getString("result")
                                val resultObject = JSONObject(result)
                                val poi_count = resultObject.getInt("poi_count")
                                if (poi_count > 0) {
                                    var pois = resultObject.getJSONArray("pois")
                                    // Only element 0 is used; it is re-parsed from its string form
                                    // into its own JSONObject.
                                    val poi = JSONObject(pois.get(0).toString())
                                    val address = poi.getString("address")
                                    val title = poi.getString("title")
                                    value = "$address" + "$title"
                                } else {
                                    value = ""
                                }
                            } else if (status == 348) {
                                value = "参数错误，纬度超出范围"
                            } else {
                                value = ""
                            }

                            var message: Message = Message()
                            val data = Bundle()
                            data.putString("address", value)
                            message.data = data
                            message.what = 1
                            handler.sendMessage(message)
                        }
                        // loop() blocks this thread once the request has been handled, so the
                        // thread keeps running after posting its message.
                        Looper.prepare()
                        Looper.loop()
                    }
                }
                requestThread.start()
            } else {
                // Shown while no position is known, e.g. before the first payload with lon and lat
                // above 0.1.
                Toast.makeText(this, "正在搜星\n请稍后查询!", Toast.LENGTH_SHORT).show()
            }
        }

        // 跳转到百度地图
        mapButton.setOnClickListener {
            if (longitudeBd09 > 1 && latitudeBd09 > 1) {
                // Builds a navi URI with coord_type bd09ll so the converted coordinates are passed
                // unchanged, latitude before longitude, with the app package as src.
                val url = StringBuffer("baidumap://map/navi").append("?coord_type=bd09ll&location=")
                    .append(latitudeBd09.toString() + "," + longitudeBd09.toString()) // 纬度,经度
                    .append("&src=" + "com.dravovel.HomeMonitoringElderly") // 包名
                    val intent = Intent()
                    intent.data = Uri.parse(url.toString())
                    // When no installed app handles the scheme, startActivity throws
                    // ActivityNotFoundException and a toast asks the user to install the map app.
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(this, "请先安装百度地图", Toast.LENGTH_SHORT).show()
                    }
            } else {
                Toast.makeText(this, "正在搜星\n请稍后查询!", Toast.LENGTH_SHORT).show()
            }
        }

        val modifyThresholdButton = findViewById<Button>(R.id.modifyThresholdButton)  // 编辑预警阈值按钮
        modifyThresholdButton.setOnClickListener {
            val intent = Intent()
            // Started with plain startActivity, so no result comes back to this screen.
            intent.setClass(this, ModifyThresholdActivity::class.java)
            startActivity(intent)
        }

    }

    /**
     * 判断系统是否是深色模式
     */
    private fun isDarkMode(context: Context): Boolean {
        // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits; UI_MODE_NIGHT_NO and
        // UNDEFINED both give false.
        return context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * 状态栏文字颜色模式切换
     */
    private fun setStatusBarTextColor(activity: Activity, isLightColor: Boolean) {
        val decorView = activity.window.decorView
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR gives dark status icons for a light background, so it is
        // used when dark mode is off; both branches keep LAYOUT_FULLSCREEN so content stays under
        // the bar.
        val flag = if (isLightColor) {
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // Assigning replaces the whole visibility value, so the LAYOUT_STABLE bit set in onCreate
        // is not kept after this call.
        decorView.systemUiVisibility = flag
    }

    // 订阅指定的主题
    private fun subscribe(topic: String, qos: Int = 1) {
        try {
            // Asynchronous: the listener only logs, so after a failed subscription no messages
            // arrive and nothing here retries; a synchronous MqttException is printed.
            mqttClient.subscribe(topic, qos, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Subscribed to $topic")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to subscribe $topic")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    // 断开 MQTT 连接
    private fun disconnect() {
        // Uses the shared client assigned by connect; the outcome is only logged.
        try {
            mqttClient.disconnect(null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Disconnected")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to disconnect")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    // 随机生成 n 位字符串（包括大写字母、小写字母和数字）
    private fun generateRandomString(length: Int): String {
        val charPool = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        // Draws length indices uniformly from the 62-character pool, so 16 characters give 62^16
        // possible ids; a length of 0 yields an empty string.
        return (1..length)
            .map { Random.nextInt(0, charPool.length) }
            .map { charPool[it] }
            .joinToString("")
    }

    // 连接服务器
    private fun connect(soundPool: SoundPool, soundID:Int,activity: MainActivity, context: Context) {
        //设置重播次数，-1表示循环播放
        var mStreamId  = soundPool.play(soundID , 1f, 1f, 0, -1, 1f)
        // The stream starts looping (-1) and is paused at once, so mStreamId holds an id the
        // callback can pause; the callback replaces it each time the alarm starts.
        soundPool.pause(mStreamId)

        val textViewWarning = activity.findViewById<TextView>(R.id.TextViewWarning) // 警告标志

        // 文本
        val stateTextView = activity.findViewById<TextView>(R.id.stateTextView)
        val batTextView = activity.findViewById<TextView>(R.id.batTextView)
        val tempTextView = activity.findViewById<TextView>(R.id.tempTextView)
        val heartTextView = activity.findViewById<TextView>(R.id.heartTextView)
        val ch4TextView = activity.findViewById<TextView>(R.id.ch4TextView)
        val distanceTextView = activity.findViewById<TextView>(R.id.distanceTextView)

        // 文本数值
        val stateValueTextView = activity.findViewById<TextView>(R.id.stateValueTextView)
        val batValueTextView = activity.findViewById<TextView>(R.id.batValueTextView)
        val tempValueTextView = activity.findViewById<TextView>(R.id.tempValueTextView)
        val heartValueTextView = activity.findViewById<TextView>(R.id.heartValueTextView)
        val ch4ValueTextView = activity.findViewById<TextView>(R.id.ch4ValueTextView)
        val distanceValueTextView = activity.findViewById<TextView>(R.id.distanceValueTextView)

        // 经纬度显示
        val lngValueTextView = activity.findViewById<TextView>(R.id.lngValueTextView) // 经度
        val latValueTextView = activity.findViewById<TextView>(R.id.latValueTextView) // 纬度

        val doorSwitch1 = activity.findViewById<Switch>(R.id.doorSwitch1) //门

        // flag and warningArr are locals captured by the callback, so they carry device warning
        // state between messages and reset only when connect runs again.
        var flag = 0
        var warningArr = ""

        val generatedString = generateRandomString(16)
        
        // A fresh random suffix per call gives each connection attempt, including reconnects, its
        // own client id on the broker.
        val clientId: String = "kotlin-client-" + generatedString  // 随机产生16位字符串与前缀组合
        System.out.print("clientId: $clientId")

        // 设置自定义对话框
        val builder = AlertDialog.Builder(context)
        builder.setTitle("警报")
        builder.setMessage("正在呼救！\r\n请尽快处理！")
        builder.setNegativeButton("取消") { dialog, id ->
            dialog.dismiss()
        }
        // With cancelable false, back presses and outside taps do not close the dialog; only the
        // negative button or a dismiss call does.
        builder.setCancelable(false) // 用户不能取消对话框

        // 创建弹窗
        val alertDialog = builder.create()

        // Each call builds a new client and overwrites the companion field, so publish, subscribe
        // and unsubscribe always use the latest one; the server address can be set with the
        // mqttServer property.
        mqttClient = MqttAndroidClient(context, System.getProperty("mqttServer", "tcp://203.0.113.10:1883"), clientId, Ack.AUTO_ACK)
        mqttClient.setCallback(object : MqttCallback {
            override fun messageArrived(topic: String?, message: MqttMessage?) {
                // A null message becomes an empty payload, which JSONObject rejects with a
                // JSONException caught below.
                val jsonString  = String(message?.payload ?: byteArrayOf())

                // 打印json
                Log.d(TAG, "Receive message: $jsonString")
                System.out.print("$jsonString")

                try {
                    val jsonObject = JSONObject(jsonString)
                    val id = jsonObject.getString("id")
                    // Routing: any id containing "ch4" is the methane/door sensor and every other
                    // id is the person's device; a missing field makes a getX call throw, and the
                    // rest of that update is skipped.
                    if (id.contains("ch4")) {
                        // 处理甲烷json
                        val ch4DataObject = jsonObject.getJSONObject("data")

                        // 解析 JSON 字段
                        val ch4 = ch4DataObject.getInt("ch4")
                        Log.d(TAG, "Parsed values: \nch4=$ch4 ppm\n")
                        ch4ValueTextView.text = "$ch4 ppm"

                        val door = ch4DataObject.getInt("door")
                        // Setting isChecked from a payload does not fire the click listener below,
                        // so mirroring the reported door state sends no DOOR command back.
                        doorSwitch1.isChecked = door != 0

                        // Values outside 0–2 leave the text color unchanged but still count as a
                        // warning, since any nonzero ch4Flag turns the alarm on.
                        ch4Flag = ch4DataObject.getInt("flag")
                        // 甲烷字体颜色
                        if (ch4Flag == 0) {
                            ch4ValueTextView.setTextColor(
                                ContextCompat.getColor(
                                    context, R.color.black
                                )
                            )
                        } else if (ch4Flag == 1) {
                            ch4ValueTextView.setTextColor(
                                ContextCompat.getColor(
                                    context, R.color.red
                                )
                            )
                        } else if (ch4Flag == 2) {
                            ch4ValueTextView.setTextColor(
                                ContextCompat.getColor(
                                    context, R.color.orange
                                )
                            )
                        }
                    } else {
                        // 处理老人设备json
                        val dataObject = jsonObject.getJSONObject("data")

                        // 解析 JSON 字段
                        val state = dataObject.getInt("state")
                        val temp = dataObject.getDouble("temp")
                        val heart = dataObject.getDouble("heart")
                        val battery = dataObject.getInt("battery")
                        val distance = dataObject.getInt("distance")
                        // lon and lat arrive as strings and are parsed to doubles before any range
                        // check.
                        val longitudeTemp = dataObject.getString("lon")
                        longitude = longitudeTemp.toDouble()
                        val latitudeTemp = dataObject.getString("lat")
                        latitude = latitudeTemp.toDouble()
                        // Any nonzero device flag is normalized to 1; states 1 and 2 below also
                        // force it to 1.
                        flag = if (dataObject.getInt("flag") != 0) 1 else 0
                        // arr is read character by character as warning bits: index 1 battery, 2
                        // temperature, 3 distance; index 0 is not read here, and the string needs
                        // at least four characters.
                        warningArr = dataObject.getString("arr")

                        // 打印读取到的数据
                        Log.d(
                            TAG,
                            "Parsed values: \ntemp=$temp, \nbattery=$battery,  \ndistance=$distance, \nlon=$longitude, \nlat=$latitude, \nflag=$flag, \narr=$warningArr"
                        )

                        // 转换为度并转为百度坐标系
                        if (longitude > 0.1 && latitude > 0.1) {
                            // ddmmtoddd returns strings that are parsed back to doubles; the
                            // result of wgs84ToBd09 is read as longitude at index 0 and latitude
                            // at index 1.
                            val converter = CoordinateTransform()
                            val strings = converter.ddmmtoddd(longitude, latitude)
                            val data = converter.wgs84ToBd09(strings[0].toDouble(), strings[1].toDouble())
                            Log.d(TAG, "转百度坐标系：$data")
                            longitudeBd09 = data[0]
                            latitudeBd09 = data[1]
                        } else {
                            longitudeBd09 = 0.0
                            latitudeBd09 = 0.0
                        }
                        // Six decimals are shown; with no fix both labels read 0.000000.
                        lngValueTextView.text = "%.6f E".format(longitudeBd09)
                        latValueTextView.text = "%.6f N".format(latitudeBd09)

                        // 电池基于3.3v~4.1v，仅供参考
                        var batRatio = if (battery < 3300)  0 else if (battery > 4100) 100 else (battery - 3300) / 8

                        when(state) {
                            0 -> {
                                // In state 0 the temperature bit decides the text, and the dialog
                                // is dismissed only when that bit is clear, so a temperature
                                // warning leaves an open alarm dialog up.
                                if (warningArr[2] == '1'){
                                    stateValueTextView.text = "温度异常"
                                }
                                else {
                                    stateValueTextView.text = "正常"
                                    alertDialog.dismiss()// 关闭弹窗
                                }

                            }
                            1 -> {
                                stateValueTextView.text = "跌倒"

                                // The dialog opens only when both raw coordinates are below 0.1;
                                // with a position fix the state text and flag still change, but no
                                // dialog appears.
                                if (longitude < 0.1 && latitude < 0.1) {
                                    alertDialog.dismiss()
                                    // Dismissing first lets the single shared dialog be re-titled
                                    // and shown again for a new alarm kind.
                                    alertDialog.setTitle("警报！")
                                    alertDialog.setMessage(
                                        "检测到跌倒！\n" +
                                                "请立即处理！"
                                    )
                                    alertDialog.show() //弹出对话框
                                }
                                // Forcing flag keeps the alarm on for states 1 and 2 even when the
                                // payload's own flag is 0.
                                flag = 1
                            }
                            2 -> {
                                stateValueTextView.text = "手动呼救"

                                if (longitude < 0.1 && latitude < 0.1) {
                                    alertDialog.dismiss()
                                    alertDialog.setTitle("警报！")
                                    alertDialog.setMessage(
                                        "接收到手动呼救！\n" +
                                                "请立即处理！"
                                    )
                                    alertDialog.show() //弹出对话框
                                }
                                flag = 1
                            }
                            else -> {
                            }
                        }
                        // batRatio maps millivolts over 3300–4100 with integer division by 8: 3700
                        // gives (3700-3300)/8 = 50, 3305 gives 0, and anything above 4100 is
                        // capped at 100; %3d pads the number to three characters.
                        batValueTextView.text = "%3d %%".format(batRatio)

                        // Heart values -1 and -2 are status codes (no finger, measuring); any
                        // other value is shown with one decimal.
                        if (heart.toInt() == -1) {
                            heartValueTextView.text = "请放入手指"
                        }
                        else if (heart.toInt() == -2) {
                            heartValueTextView.text = "正在测量"
                        }
                        else {
                            heartValueTextView.text = String.format("%.1f BPM", heart)
                        }
                        tempValueTextView.text = "$temp 度"
                        // A distance of 0 is shown as no position rather than as a real zero
                        // distance.
                        if (distance != 0) {
                            distanceValueTextView.text = "${distance}米"
                        }
                        else {
                            distanceValueTextView.text = "未获取到经纬度"
                        }

                        // These bits only color the labels; they do not feed the alarm, which
                        // depends on flag and ch4Flag alone.
                        if (warningArr[1] == '1'){
                            batTextView.setTextColor(
                                ContextCompat.getColor(
                                    context,
                                    R.color.red
                                )
                            )
                        }
                        else{
                            batTextView.setTextColor(
                                ContextCompat.getColor(
                                    context,
                                    R.color.black
                                )
                            )
                        }

                        if (warningArr[2] == '1'){
                            tempTextView.setTextColor(
                                ContextCompat.getColor(
                                    context,
                                    R.color.red
                                )
                            )
                        }
                        else{
                            tempTextView.setTextColor(
                                ContextCompat.getColor(
                                    context,
                                    R.color.black
                                )
                            )
                        }

                        if (warningArr[3] == '1'){
                            distanceTextView.setTextColor(
                                ContextCompat.getColor(
                                    context,
                                    R.color.red
                                )
                            )
                        }
                        else{
                            distanceTextView.setTextColor(
                                ContextCompat.getColor(
                                    context,
                                    R.color.black
                                )
                            )
                        }
                    }

                    // 判断是否存在预警
                    var warning = if (flag != 0 || ch4Flag != 0) 1 else 0
                    // Edge-triggered: a change from 0 to 1 starts one looping stream, and further
                    // level-1 messages leave it playing without adding streams; a change from 1 to
                    // 0 pauses the last stream started.
                    if (warning != warningTemp) {
                        warningTemp = warning

                        if (warningTemp > 0) {
                            textViewWarning?.visibility = View.VISIBLE
                            println("play")
                            // play returns a new stream id each time, so mStreamId is updated to
                            // the stream a later pause must target; setMaxStreams(3) caps how many
                            // play at once.
                            mStreamId  = soundPool.play(soundID , 1f, 1f, 0, -1, 1f)
                        } else{
                            textViewWarning?.visibility = View.INVISIBLE
                            println("pause")
                            soundPool.pause(mStreamId )
                        }
                    }
                } catch (e: JSONException) {
                    // 处理 JSON 解析错误
                    Log.e(TAG, "JSON parsing error", e)
                }
            }

            // Reconnects by calling connect again, which builds a new client and dialog, fresh
            // flag and warningArr, and a new door listener; warningTemp and ch4Flag are fields and
            // keep their values.
            override fun connectionLost(cause: Throwable?) {
                Log.d(TAG, "Connection lost $cause")
                connect(soundPool, soundID, activity, activity)
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })

        // 加入验证信息
        val options = MqttConnectOptions()
        // The mqttUser and mqttPassword system properties supply the credentials when set.
        options.setUserName(System.getProperty("mqttUser", "emqx")) // 输入用户名
        options.setPassword(System.getProperty("mqttPassword", "YOUR_MQTT_PASSWORD").toCharArray())// 输入密码

        // 开关-门
        doorSwitch1.setOnClickListener {
            // isChecked already holds the new state when the click listener runs, so checked sends
            // DOOR=1 and unchecked sends DOOR=0 to the cmdTopic string; the toast appears only
            // when publish returns true.
            if (doorSwitch1.isChecked) {
                val topic = activity.resources.getString(R.string.cmdTopic)
                if (activity.publish(topic, "DOOR=1"))
                    Toast.makeText(activity, "开门", Toast.LENGTH_SHORT).show()
            } else {
                val topic = activity.resources.getString(R.string.cmdTopic)
                if (activity.publish(topic, "DOOR=0"))
                    Toast.makeText(activity, "关门", Toast.LENGTH_SHORT).show()
            }
        }

        // 连接 MQTT
        try {
            // Subscribing happens inside onSuccess, so it waits until the broker has accepted the
            // connection; a failed connect is only logged and is not retried here.
            mqttClient.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Connection success")
                    // 连接成功后订阅主题
                    val iotTopic = activity.resources.getString(R.string.iotTopic)
                    // Uses subscribe's default QoS of 1.
                    activity.subscribe(iotTopic)
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Connection failure")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    // 发布消息
    private fun publish(topic: String, msg: String, qos: Int = 1, retained: Boolean = false): Boolean {
        // Returns true once the message is handed to the client without an MqttException; the
        // delivery result arrives later through the listener, which can show the failure toast
        // after true has been returned.
        try {
            val message = MqttMessage()
            message.payload = msg.toByteArray()
            message.qos = qos
            message.isRetained = retained
            mqttClient.publish(topic, message, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "$msg published to $topic")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to publish $msg to $topic")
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

    // 取消订阅
    fun unsubscribe(topic: String) {
        try {
            // Uses the shared client from connect; success and failure are only logged.
            mqttClient.unsubscribe(topic, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Unsubscribed to $topic")
                }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to unsubscribe $topic")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Shared by every MainActivity instance and assigned only in connect; reading it earlier
         * throws UninitializedPropertyAccessException.
         */
        lateinit var mqttClient: MqttAndroidClient
    }
}
