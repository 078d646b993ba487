/*
 * Builds a JSON startup diagnostic report and copies it to the clipboard. collect gathers build
 * info from an asset, device fields, the given library error, two optional files from app storage
 * and, on API 30 and later, up to eight recent process exit records. text reads streams with a 128
 * KiB cap, while nativeTrace and compressTrace gzip and Base64-encode the tombstone of at most one
 * native crash. copy runs collect on a background thread, then passes the pretty-printed text, or
 * an error message, to the UI thread for the clipboard and a toast.
 */
package org.ixvabex.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class StartupReport {
	/**
	 * Rejects input over 4 MiB raw or 128 KiB compressed; the input stream is closed by
	 * try-with-resources whether it succeeds or fails.
	 */
	private static byte[] compressTrace(InputStream input) throws IOException {
		try (input; var buffer = new ByteArrayOutputStream()) {
			try (var compressed = new GZIPOutputStream(buffer)) {
				var chunk = new byte[8192];
				for (int total = 0, read; (read = input.read(chunk)) != -1; ) {
					total += read;
					if (total > 4 * 1024 * 1024)
						throw new IOException("Native trace exceeds 4 MiB");
					compressed.write(chunk, 0, read);
					// Mid-stream the buffer holds only what the deflater has emitted so far, so
					// this check can lag behind the real compressed size.
					if (buffer.size() > 128 * 1024)
						throw new IOException("Compressed native trace exceeds clipboard budget");
				}
			}
			// Closing the gzip stream flushes the remaining deflate output and the trailer, so the
			// final size is checked again here.
			if (buffer.size() > 128 * 1024)
				throw new IOException("Compressed native trace exceeds clipboard budget");
			return buffer.toByteArray();
		}
	}

	/**
	 * Read or compression failures become an "error" field instead of being thrown, so one bad
	 * trace does not abort the whole report.
	 */
	private static JSONObject nativeTrace(ApplicationExitInfo info) throws Exception {
		var result = new JSONObject();
		try {
			var input = info.getTraceInputStream();
			if (input == null) {
				result.put("unavailable", "Android no longer has a trace for this exit");
				return result;
			}
			result.put("format", "android-tombstone-protobuf");
			result.put("encoding", "gzip+base64");
			result.put("data", Base64.getEncoder().encodeToString(compressTrace(input)));
		} catch (Exception exception) {
			result.put("error", exception.toString());
		}
		return result;
	}

	/**
	 * Truncates silently at 128 KiB; a cut in the middle of a multibyte UTF-8 sequence decodes to
	 * a replacement character.
	 */
	private static String text(InputStream input) throws IOException {
		try (input; var buffer = new ByteArrayOutputStream()) {
			var chunk = new byte[4096];
			while (buffer.size() < 128 * 1024) {
				// Each request shrinks so the buffer never passes the cap: with 129000 bytes
				// buffered it asks for min(4096, 2072) = 2072 bytes.
				var read = input.read(chunk, 0, Math.min(chunk.length, 128 * 1024 - buffer.size()));
				if (read < 0) break;
				buffer.write(chunk, 0, read);
			}
			return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	static JSONObject collect(Context context, String libraryError) throws Exception {
		var report = new JSONObject();
		report.put("format", "tenchu-android-startup-report");
		report.put("version", 1);
		report.put("created_unix_ms", System.currentTimeMillis());
		// The asset must exist and parse as JSON, otherwise collect throws and copy copies the
		// failure text instead.
		report.put("build", new JSONObject(text(context.getAssets().open("build-info.json"))));
		report.put("android", Build.VERSION.RELEASE);
		report.put("api", Build.VERSION.SDK_INT);
		report.put("manufacturer", Build.MANUFACTURER);
		report.put("model", Build.MODEL);
		report.put("abis", new JSONArray(Build.SUPPORTED_ABIS));
		// JSONObject.NULL keeps the key present with a JSON null rather than dropping it.
		report.put("library_error", libraryError == null ? JSONObject.NULL : libraryError);
		for (var name : new String[]{"startup-log.txt", "graphics-backend.txt"}) {
			var file = new File(context.getFilesDir(), name);
			// Each present file is stored under its own file name as the key.
			if (file.isFile()) report.put(name, text(new FileInputStream(file)));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			var exits = new JSONArray();
			boolean nativeTraceCaptured = false;
			// A null package means the caller's own package, pid 0 means any process, and 8 caps
			// the number of records.
			for (var info : context.getSystemService(ActivityManager.class).getHistoricalProcessExitReasons(null, 0, 8)) {
				var entry = new JSONObject();
				entry.put("process", info.getProcessName());
				entry.put("time_ms", info.getTimestamp());
				entry.put("reason", info.getReason());
				entry.put("status", info.getStatus());
				entry.put("description", info.getDescription());
				entry.put("pss_kib", info.getPss());
				entry.put("rss_kib", info.getRss());
				// Attach the tombstone only for the first native crash of the game process
				if (!nativeTraceCaptured && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
						&& info.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
						&& (context.getPackageName() + ":game").equals(info.getProcessName())) {
					entry.put("native_trace", nativeTrace(info));
					nativeTraceCaptured = true;
				}
				exits.put(entry);
			}
			report.put("exits", exits);
		}
		return report;
	}

	static void copy(Activity activity, String libraryError) {
		new Thread(() -> {
			String text;
			try {
				// Indents the JSON by two spaces for readability when pasted.
				text = collect(activity, libraryError).toString(2);
			} catch (Exception exception) {
				text = "Could not collect startup report: " + exception;
			}
			String copied = text;
			// The clipboard and toast calls run on the UI thread.
			activity.runOnUiThread(() -> {
				activity.getSystemService(ClipboardManager.class)
						.setPrimaryClip(ClipData.newPlainText("Tenchu startup report", copied));
				Toast.makeText(activity, "Startup report copied", Toast.LENGTH_SHORT).show();
			});
		}, "tenchu-startup-report").start();
	}
}
