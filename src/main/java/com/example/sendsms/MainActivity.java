/*
 * Polls a SQL Server table on a timer and sends each pending row as an SMS from the device. The
 * connection settings live in the "sendsms" shared preferences, and getAllParam copies them into
 * the static fields that getConnection reads to build the jTDS URL. The send button first checks
 * the database with testConn, then starts a Timer whose task posts message 1 to the handler. The
 * handler queries pending rows, sends them through SmsManager and changes their flag. The stop
 * button cancels the timer, and the back key hides the app behind the home screen unless the close
 * button has set closeMode.
 */
package com.example.sendsms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	/**
	 * These four connection values are overwritten by getAllParam in onCreate and again after the
	 * settings dialog is confirmed, so their initial values only matter before that.
	 */
	public static String DataBaseName = "sampledb_CY";
	public static String SERVER_NAME = "127.0.0.1";
	public static String LOGIN_NAME = "sa";
	public static String LOGIN_PASSWORD = "YOUR_PASSWORD";
	/**
	 * Poll period in minutes, taken from the "port" preference; a value of 1 gives a 60000 ms
	 * period in the send button's schedule call.
	 */
	public static Integer Refresh = 1;
	/**
	 * At zero, the back key opens the home activity instead of finishing; the close button sets it
	 * to 1 before finish. Because it is static, the value outlives this activity instance for as
	 * long as the process lives.
	 */
	public static Integer closeMode = 0;
	private static View dialogView = null;
	Button btnConf = null;
	Button btntest = null;
	Button btnsend = null;
	Button btnstop = null;
	Button btnclose = null;
	TextView info = null;
	PendingIntent paIntent = null;
	SmsManager smsManager = null;
	private Timer timer = null;

	/**
	 * The handler is bound to the looper of sendThread, so the query, the SMS sends and the update
	 * run there, neither on the main thread nor on the timer thread that posts the message.
	 * onDestroy quits it.
	 */
	final HandlerThread sendThread = new HandlerThread("sendsms");
	{
		sendThread.start();
	}
	final Handler handler = new Handler(sendThread.getLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Connection conn = null;
				try {
					conn = getConnection();
					if (conn == null) {
						break;
					}
					Statement stmt = conn.createStatement();
					String sql = "SELECT * FROM [sendsms] where flag = '未发' ";
					ResultSet rs = stmt.executeQuery(sql);

					String sendtel = "";
					String sendmsg = "";
					String ids = "";
					// Columns are read by position: 1 is the id, 2 the phone number and 3 the
					// text. Every row's id is appended to ids, whether or not it is sent below.
					while (rs.next()) {
						sendmsg = rs.getString(3);
						sendtel = rs.getString(2);
						ids += rs.getString(1) + ",";

						// Only numbers of at least 11 characters are sent; shorter ones are still
						// listed in ids, so their rows get the new flag too.
						if (rs.getString(2).length() >= 11) {
							// 将短信拆分
							while (sendmsg.length() > 69) {
								// Text is sent in 69-character pieces, so a 150-character message
								// goes out as 69, 69 and 12 characters. A remainder that is blank
								// after trimming is skipped.
								smsManager.sendTextMessage(sendtel, null,
										sendmsg.substring(0, 69), paIntent,
										null);
								sendmsg = sendmsg.substring(69);
							}
							if (!"".equals(sendmsg.trim())) {
								smsManager.sendTextMessage(sendtel, null,
										sendmsg, paIntent, null);
							}

							System.out.println(rs.getString(2) + "-->"
									+ rs.getString(3));
						}
					}
					// "".endsWith(ids) holds only when ids is empty, so the update runs only if at
					// least one row was read. An ids value of "3,7," loses its trailing comma and
					// becomes "in (3,7)".
					if (!"".endsWith(ids)) {
						stmt.execute("update [sendsms] set flag = '已发'"
								+ " where id in ("
								+ ids.substring(0, ids.length() - 1) + ")");
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					try {
						if (conn != null) {
							conn.close();
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Initial task; the send button replaces it with a new one each time it starts a timer.
	 */
	TimerTask task = new TimerTask() {
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		btnstop = findViewById(R.id.btnstop);
		btnConf = findViewById(R.id.btnConf);
		btntest = findViewById(R.id.btntest);
		btnsend = findViewById(R.id.btnsend);
		btnclose = findViewById(R.id.btnclose);
		info = findViewById(R.id.info);
		// Passed as the sent intent for every message; it broadcasts an empty Intent.
		paIntent = PendingIntent.getBroadcast(MainActivity.this, 0, new Intent(), 0);
		smsManager = SmsManager.getDefault();
		// Must run before any connection attempt, because getConnection reads only the static
		// fields that this call fills.
		getAllParam();
		
		//停止按钮事件
		btnstop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing timer is what lets the send button start polling again.
				if(timer != null){
					timer.cancel();
					timer = null;
				}
			}
		});
		
		//发送按钮事件
		btnsend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A non-null timer means polling is already running, so repeated taps do nothing.
				if(timer == null){
					if(testConn()){
						timer = new Timer(true);
						// a TimerTask can only be scheduled once
						task = new TimerTask() {
							public void run() {
								Message message = new Message();
								message.what = 1;
								handler.sendMessage(message);
							}
						};
						// The first run comes after one second, then one every Refresh minutes.
						// getAllParam keeps Refresh positive, because Timer.schedule rejects a
						// period of zero or less; the long product keeps large values positive.
						timer.schedule(task,1000, Refresh * 60L * 1000);
					}else{
						info.setText("数据库连接失败，请重新连接");
					}
				}
			}
		});
		
		//测试链接事件
		btntest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				testConn();
			}
		});

		//关闭程序事件
		btnclose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Because closeMode is static, it also lets the back key finish normally in any
				// later instance within the same process.
				closeMode = 1;
				finish();
			}
		});

		//系统参数事件
		btnConf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				dialogView = getLayoutInflater().inflate(R.layout.system_set,
						null);
				builder.setTitle("系统设置:");
				builder.setView(dialogView);

				final EditText sysIP = dialogView
						.findViewById(R.id.system_ip);
				final EditText sysRefresh = dialogView
						.findViewById(R.id.system_port);
				final TextView sysUser = dialogView
						.findViewById(R.id.idNum);
				final EditText sysPassword = dialogView
						.findViewById(R.id.idzc);
				final EditText sysDataBase = dialogView
						.findViewById(R.id.userflag);

				// The fields start from the saved values, using the same defaults as getAllParam.
				SharedPreferences share = getSharedPreferences("sendsms",
						Context.MODE_PRIVATE);
				sysIP.setText(share.getString("ip", "127.0.0.1"));
				// The "port" field is parsed into Refresh, the poll period in minutes; it never
				// reaches the connection URL.
				sysRefresh.setText(share.getString("port", "1"));
				sysUser.setText(share.getString("user", "sa"));
				sysPassword.setText(share.getString("password", ""));
				sysDataBase.setText(share.getString("userflag", "sampledb_CY"));

				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences share = getSharedPreferences(
										"sendsms", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = share.edit();
								editor.putString("ip", sysIP.getText()
										.toString());
								editor.putString("port", sysRefresh.getText()
										.toString());
								editor.putString("user", sysUser.getText()
										.toString());
								editor.putString("password", sysPassword.getText()
										.toString());
								editor.putString("userflag", sysDataBase.getText()
										.toString());
								editor.commit();

								// Reloads the static fields so later connections use the new
								// values. A running timer keeps its old period until it is stopped
								// and started again.
								getAllParam();
								dialog.dismiss();
							}
						});

				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				builder.create().show();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	public void getAllParam() {
		SharedPreferences share = getSharedPreferences("sendsms",
				Context.MODE_PRIVATE);
		SERVER_NAME = share.getString("ip", "127.0.0.1");
		LOGIN_NAME = share.getString("user", "sa");
		LOGIN_PASSWORD = share.getString("password", "");
		DataBaseName = share.getString("userflag", "sampledb_CY");
		try {
			// A non-numeric value such as "abc", zero or less falls back to one minute.
			Refresh = Integer.parseInt(share.getString("port", "1"));
			if (Refresh < 1) {
				Refresh = 1;
			}
		} catch (NumberFormatException e) {
			Refresh = 1;
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		// Polling ends with the activity, so a closed or recreated screen leaves no timer sending.
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		sendThread.quit();
		super.onDestroy();
	}

	public static final String JTDS_NAME = "net.sourceforge.jtds.jdbc.Driver";

	/**
	 * Returns null when the driver fails to load or the connection fails; the exception is only
	 * printed, so every caller must check for null.
	 */
	private Connection getConnection() {
		Connection conn = null;
		try {
			Class.forName(JTDS_NAME);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		try {
			conn = DriverManager.getConnection("jdbc:jtds:sqlserver://"
					+ SERVER_NAME+"/" +DataBaseName
					+ ";user=" + LOGIN_NAME + ";passWord="
					+ LOGIN_PASSWORD);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return conn;
	}

	
	/**
	 * Shows success in the info view and returns true only if a connection opens and the
	 * pending-row query runs; the rows themselves are never read. The connection is closed in
	 * every case.
	 */
	private Boolean testConn() {
		Boolean result = false;

		Connection conn = null;
		try {
			conn = getConnection();
			if (conn == null) {
				info.setText("测试失败");
				return false;
			}
			Statement stmt = conn.createStatement();
			String sql = "SELECT * FROM [sendsms] where flag = '未发'";
			stmt.executeQuery(sql);
			result = true;
			info.setText("测试成功");
		} catch (SQLException e) {
			result = false;
			info.setText("测试失败");
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		PackageManager pm = getPackageManager();
		// Resolves the default home activity on every key event, although it is only used for the
		// back key.
		ResolveInfo homeInfo = pm.resolveActivity(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_HOME), 0);
		if (keyCode == KeyEvent.KEYCODE_BACK) {  
			// Launches the home activity found above and consumes the event, so the activity is
			// not finished and a running timer keeps polling.
			if(closeMode == 0){
				//返回键盘，启动HOME键
				ActivityInfo ai = homeInfo.activityInfo;
				Intent startIntent = new Intent(Intent.ACTION_MAIN);
				startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				startIntent
						.setComponent(new ComponentName(ai.packageName, ai.name));
				startActivitySafely(startIntent);
				result = true;
			}else{
				result = super.onKeyDown(keyCode, event);
			}

		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	// 启动activity
	private void startActivitySafely(Intent intent) {
		// Adds NEW_TASK before launching; a missing or forbidden activity only shows a toast
		// instead of throwing.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
		} catch (SecurityException e) {
			Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
		}
	}
}
