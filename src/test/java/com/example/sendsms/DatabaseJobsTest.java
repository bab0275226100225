/*
 * Runs MainActivity's test, send, stop and close buttons against a SqlServerStub that serves the
 * same in-memory H2 database the test opens directly, so tests seed rows in sendsms and read their
 * flags back without going through the app. A shadow SmsManager records every outgoing text into a
 * shared list. Before each test the list and table are emptied, the saved settings point at the
 * stub's loopback port, and the activity is launched. After each test the stop button ends any
 * sending timer.
 */
package com.example.sendsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import sqlserver.SqlServerStub;

@RunWith(RobolectricTestRunner.class)
public class DatabaseJobsTest {
	/**
	 * Synchronized because the shadow adds entries from the sending thread while the test thread
	 * reads them; each entry is "destination:text".
	 */
	static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
	static SqlServerStub stub;
	MainActivity activity;

	/** Keeps every message that the app sends, where Robolectric's own shadow keeps the last; robolectric.properties names it. */
	@Implements(SmsManager.class)
	public static class RecordingSmsManager extends ShadowSmsManager {
		@Implementation
		protected void sendTextMessage(String destination, String center, String text, PendingIntent sentIntent,
				PendingIntent deliveryIntent) {
			// Super is not called, so only this list sees the message, e.g. "13800000004:hi".
			sent.add(destination + ":" + text);
		}
	}

	@BeforeClass
	public static void startStub() throws Exception {
		// Port 0 lets the system pick a free port, read back through getPort; the user matches the
		// app's default login name.
		stub = new SqlServerStub(0, "sa", "secret", "smsdb");
	}

	@Before
	public void launchWithSettings() throws Exception {
		sent.clear();
		// The H2 database outlives each connection, so rows left by an earlier test would
		// otherwise be sent again.
		sql("DELETE FROM sendsms");
		// The "ip" value carries host and port together; the database name goes under "userflag".
		MainActivityTest.prefs().edit().putString("ip", "127.0.0.1:" + stub.getPort()).putString("password", "secret")
				.putString("userflag", "smsdb").commit();
		activity = MainActivityTest.launch();
	}

	@After
	public void stop() {
		activity.findViewById(R.id.btnstop).performClick();
	}

	static void sql(String sql, Object... values) throws Exception {
		try (Connection db = DriverManager.getConnection(SqlServerStub.h2Url("smsdb"));
				PreparedStatement stmt = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			stmt.execute();
		}
	}

	static List<String> flags() throws Exception {
		List<String> flags = new ArrayList<>();
		try (Connection db = DriverManager.getConnection(SqlServerStub.h2Url("smsdb"));
				ResultSet rs = db.createStatement().executeQuery("SELECT flag FROM sendsms ORDER BY id")) {
			while (rs.next()) {
				flags.add(rs.getString(1));
			}
		}
		return flags;
	}

	/**
	 * Clearing first means the result holds only what this click wrote, so an empty string means
	 * the click wrote nothing.
	 */
	String tap(int button) {
		TextView info = activity.findViewById(R.id.info);
		info.setText("");
		activity.findViewById(button).performClick();
		return info.getText().toString();
	}

	/**
	 * getAllParam reloads the settings, so the next click uses the new password without
	 * relaunching.
	 */
	void usePassword(String password) {
		MainActivityTest.prefs().edit().putString("password", password).commit();
		activity.getAllParam();
	}

	@Test
	public void testButtonShowsResult() {
		assertEquals("测试成功", tap(R.id.btntest));
		usePassword("wrong");
		assertEquals("测试失败", tap(R.id.btntest));
	}

	@Test
	public void sendSendsPendingRowsAndFlagsThem() throws Exception {
		// 150 characters, which the app splits into parts of 69, 69 and 12, as the expected list
		// below traces.
		String text = "0123456789".repeat(15);
		String insert = "INSERT INTO sendsms (id, tel, msg, flag) VALUES (?, ?, ?, ?)";
		sql(insert, 1, "13800000001", text, "未发");
		// A short number is expected never to be texted, yet the final flags show its row is still
		// marked sent.
		sql(insert, 2, "12345", "short number", "未发");
		sql(insert, 3, "13800000003", "sent before", "已发");
		sql(insert, 4, "13800000004", "hi", "未发");
		assertEquals("测试成功", tap(R.id.btnsend));
		assertEquals("", tap(R.id.btnsend));
		// Nothing is sent during the click itself; sending happens later on another thread.
		assertTrue(sent.isEmpty());
		// The main looper stays paused, so the rows must be read and sent on the handler's own thread.
		for (int i = 0; i < 100 && flags().contains("未发"); i++) {
			// Polls at most 100 times 100 ms, about ten seconds, until no row is still pending.
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList("13800000001:" + text.substring(0, 69), "13800000001:" + text.substring(69, 138),
				"13800000001:" + text.substring(138), "13800000004:hi"), sent);
		assertEquals(Arrays.asList("已发", "已发", "已发", "已发"), flags());
	}

	@Test
	public void sendWithFailingDatabaseStartsNoTimer() {
		usePassword("wrong");
		// A following send then succeeds, which shows the failed attempt left no timer running.
		assertEquals("数据库连接失败，请重新连接", tap(R.id.btnsend));
		usePassword("secret");
		assertEquals("测试成功", tap(R.id.btnsend));
	}

	@Test
	public void stopAndCloseCancelTimer() throws Exception {
		sql("INSERT INTO sendsms (id, tel, msg, flag) VALUES (?, ?, ?, ?)", 1, "13800000001", "hi", "未发");
		assertEquals("测试成功", tap(R.id.btnsend));
		tap(R.id.btnstop);
		// The wait and the looper drain give a stopped timer time to fire, so an empty list shows
		// it really stopped.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sent.isEmpty());
		assertEquals(Arrays.asList("未发"), flags());
		assertEquals("测试成功", tap(R.id.btnsend));
		tap(R.id.btnclose);
		// Destroys the activity through the controller that launch stored, after close, to check
		// no send follows teardown.
		MainActivityTest.controller.pause().stop().destroy();
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sent.isEmpty());
	}
}
