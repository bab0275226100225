/*
 * A stand-in for SQL Server, for tests and tries only: it speaks the part of TDS 7.1 that the jTDS
 * 1.3.1 driver uses by default (LOGIN7, then SQL batches, no TLS) on a loopback port, and runs each
 * batch in an H2 database in MSSQLServer mode, made from src/main/sql/sendsms.sql. Every column goes
 * back as nvarchar. Start it alone with: java sqlserver.SqlServerStub PORT USER PASSWORD DATABASE
 */
package sqlserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import static java.nio.charset.StandardCharsets.UTF_16LE;

public class SqlServerStub {
	/** SQL_Latin1_General_CP1_CI_AS, the collation that the login announces and every column has. */
	static final byte[] COLLATION = { 0x09, 0x04, (byte) 0xD0, 0x00, 0x34 };
	final ServerSocket server;
	final String user, password, database;

	public SqlServerStub(int port, String user, String password, String database) throws Exception {
		this.user = user;
		this.password = password;
		this.database = database;
		try (Connection db = DriverManager.getConnection(h2Url(database))) {
			db.createStatement().execute("RUNSCRIPT FROM 'src/main/sql/sendsms.sql' CHARSET 'UTF-8'");
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException e) {
				// the server socket is closed
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	/** The H2 database behind the stand-in; others in the same JVM may open it too. */
	public static String h2Url(String database) {
		return "jdbc:h2:mem:" + database + ";MODE=MSSQLServer;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
	}

	public int getPort() {
		return server.getLocalPort();
	}

	void serve(Socket socket) {
		try (Socket s = socket; Connection db = DriverManager.getConnection(h2Url(database))) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] login = read(in);
			String loginUser = field(login, 40, false), loginDatabase = field(login, 68, false);
			if (!user.equalsIgnoreCase(loginUser) || !password.equals(field(login, 44, true))) {
				error(reply, 18456, 14, "Login failed for user '" + loginUser + "'.");
			} else if (!database.equalsIgnoreCase(loginDatabase)) {
				error(reply, 4060, 11, "Cannot open database \"" + loginDatabase
						+ "\" requested by the login. The login failed.");
			} else {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				body.write(7);
				body.write(COLLATION.length);
				body.writeBytes(COLLATION);
				body.write(0);
				token(reply, 0xE3, body);
				body.reset();
				body.write(1);
				body.writeBytes(new byte[] { 0x71, 0, 0, 1 });
				text(body, "Microsoft SQL Server", 1);
				body.writeBytes(new byte[] { 8, 0, 0, 0 });
				token(reply, 0xAD, body);
				done(reply, 0, 0);
				send(out, reply);
				for (byte[] batch; (batch = read(in)) != null; send(out, reply)) {
					execute(db, new String(batch, UTF_16LE), reply);
				}
				return;
			}
			done(reply, 2, 0);
			send(out, reply);
		} catch (IOException | SQLException e) {
			e.printStackTrace();
		}
	}

	/** Runs one batch in H2 and writes its rows or update count, or its error. */
	static void execute(Connection db, String sql, ByteArrayOutputStream reply) {
		// jTDS's session set-up batch: SQL Server answers 38, and its SET lines are H2's defaults
		if (sql.startsWith("SELECT @@MAX_PRECISION")) {
			sql = "SELECT 38";
		}
		try (Statement stmt = db.createStatement()) {
			if (!stmt.execute(sql)) {
				done(reply, 0x10, stmt.getUpdateCount());
				return;
			}
			ResultSet rs = stmt.getResultSet();
			int columns = rs.getMetaData().getColumnCount(), rows = 0;
			reply.write(0x81);
			le(reply, columns, 2);
			for (int i = 1; i <= columns; i++) {
				le(reply, 0, 2);
				le(reply, 1, 2);
				reply.write(0xE7);
				le(reply, 8000, 2);
				reply.writeBytes(COLLATION);
				text(reply, rs.getMetaData().getColumnLabel(i), 1);
			}
			for (; rs.next(); rows++) {
				reply.write(0xD1);
				for (int i = 1; i <= columns; i++) {
					String value = rs.getString(i);
					le(reply, value == null ? 0xFFFF : value.length() * 2, 2);
					reply.writeBytes(value == null ? new byte[0] : value.getBytes(UTF_16LE));
				}
			}
			done(reply, 0x10, rows);
		} catch (SQLException e) {
			error(reply, e.getErrorCode(), 16, e.getMessage());
			done(reply, 2, 0);
		}
	}

	/** Reads one message, joining its packets; null at the end of the stream. */
	static byte[] read(DataInputStream in) throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		byte[] header = new byte[8];
		do {
			try {
				in.readFully(header);
			} catch (EOFException e) {
				return null;
			}
			byte[] part = new byte[((header[2] & 0xFF) << 8 | header[3] & 0xFF) - 8];
			in.readFully(part);
			message.writeBytes(part);
		} while ((header[1] & 1) == 0);
		return message.toByteArray();
	}

	/** Sends the reply in packets of at most 4096 bytes, the last one marked, and empties it. */
	static void send(OutputStream out, ByteArrayOutputStream reply) throws IOException {
		byte[] data = reply.toByteArray();
		int at = 0;
		do {
			int length = Math.min(4088, data.length - at);
			boolean last = at + length == data.length;
			out.write(new byte[] { 4, (byte) (last ? 1 : 0), (byte) ((length + 8) >> 8), (byte) (length + 8), 0, 0, 1, 0 });
			out.write(data, at, length);
			at += length;
		} while (at < data.length);
		out.flush();
		reply.reset();
	}

	/** A LOGIN7 string by its offset and length at position at; the password is unscrambled. */
	static String field(byte[] login, int at, boolean scrambled) {
		ByteBuffer b = ByteBuffer.wrap(login).order(ByteOrder.LITTLE_ENDIAN);
		int start = b.getShort(at) & 0xFFFF;
		byte[] text = Arrays.copyOfRange(login, start, start + (b.getShort(at + 2) & 0xFFFF) * 2);
		for (int i = 0; scrambled && i < text.length; i++) {
			int unmasked = (text[i] & 0xFF) ^ 0xA5;
			text[i] = (byte) (unmasked << 4 | unmasked >> 4);
		}
		return new String(text, UTF_16LE);
	}

	static void error(ByteArrayOutputStream reply, int number, int severity, String message) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		le(body, number, 4);
		body.write(1);
		body.write(severity);
		text(body, message, 2);
		text(body, "", 1);
		text(body, "", 1);
		le(body, 1, 2);
		token(reply, 0xAA, body);
	}

	static void done(ByteArrayOutputStream reply, int status, int count) {
		reply.write(0xFD);
		le(reply, status, 2);
		le(reply, 0, 2);
		le(reply, count, 4);
	}

	static void token(ByteArrayOutputStream reply, int type, ByteArrayOutputStream body) {
		reply.write(type);
		le(reply, body.size(), 2);
		reply.writeBytes(body.toByteArray());
	}

	static void text(ByteArrayOutputStream out, String value, int lengthBytes) {
		le(out, value.length(), lengthBytes);
		out.writeBytes(value.getBytes(UTF_16LE));
	}

	static void le(ByteArrayOutputStream out, long value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write((int) (value >> 8 * i));
		}
	}

	public static void main(String[] args) throws Exception {
		SqlServerStub stub = new SqlServerStub(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("SQL Server stand-in on 127.0.0.1:" + stub.getPort());
		Thread.currentThread().join();
	}
}
