// Stand-in for the app's server, which is not part of this project: takes receipt uploads
// (form-encoded, or multipart with the image file), keeps them in memory and serves their images.
package com.obberex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ReceiptServer {

	private static final String[] REQUIRED = {"id", "periodID", "reimbursableProgramID", "amount", "startDate", "fileName"};
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final HttpServer server;
	private final Map<String, Map<String, String>> receipts = new HashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private int lastId;

	/** Listens on this machine's loopback address; port 0 takes a free one. */
	public ReceiptServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/uploadReimbursementReceipt/", this::upload);
		server.createContext("/receiptImage/", this::image);
		server.start();
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized Map<String, String> receipt(String id) {
		return receipts.get(id);
	}

	public synchronized byte[] image(String id) {
		return images.get(id);
	}

	/** Stores a receipt and its image (the file, or the stored image of imageID); id 0 makes a new one. */
	public synchronized String store(Map<String, String> fields, byte[] file) {
		for (String name : REQUIRED) {
			if (!fields.containsKey(name) || fields.get(name).isEmpty()) {
				throw new IllegalArgumentException("missing_field:" + name + " is required.");
			}
		}
		String id = fields.get("id"), imageID = fields.get("imageID");
		if (!id.equals("0") && !receipts.containsKey(id)) {
			throw new IllegalArgumentException("unknown_receipt:Receipt " + id + " does not exist.");
		}
		if (file == null && !images.containsKey(imageID)) {
			throw new IllegalArgumentException("unknown_image:" + (imageID == null ? "An image is required." : "Image " + imageID + " does not exist."));
		}
		id = id.equals("0") ? String.valueOf(++lastId) : id;
		images.put(id, file != null ? file : images.get(imageID));
		receipts.put(id, fields);
		System.out.println("stored receipt " + id + ": " + fields);
		return id;
	}

	private void upload(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> fields = new HashMap<>();
		byte[] file = null;
		if (type.startsWith("multipart/form-data")) {
			// Each part: headers, a blank line, the content, CRLF. ISO-8859-1 keeps the bytes as they came.
			for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
				int start = part.indexOf("\r\n\r\n");
				if (start < 0) {
					continue;
				}
				String headers = part.substring(0, start), content = part.substring(start + 4, part.length() - 2);
				byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
				Matcher name = NAME.matcher(headers);
				if (headers.contains("filename=")) {
					file = bytes;
				} else if (name.find()) {
					fields.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
				}
			}
		} else {
			for (String pair : body.split("&")) {
				String[] nameValue = pair.split("=", 2);
				fields.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
			}
		}
		String answer = "{\"status\":\"success\"}";
		try {
			store(fields, file);
		} catch (IllegalArgumentException e) {
			String[] error = e.getMessage().split(":", 2);
			answer = "{\"status\":\"error\",\"errorCode\":" + JSONObject.quote(error[0]) + ",\"errorMessage\":" + JSONObject.quote(error[1]) + "}";
		}
		send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
	}

	private void image(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] image = image(path.substring(path.lastIndexOf('/') + 1));
		send(exchange, image != null ? 200 : 404, image != null ? image : new byte[0]);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
