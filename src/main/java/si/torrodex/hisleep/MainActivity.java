/*
 * Hosts a local web page in a WebView and acts as its native backend: the page calls Bridge.send
 * with a numeric id, a type and a JSON payload, and every answer comes back asynchronously through
 * reply(), which runs window.hisleepReply on the UI thread. Requests that touch the network or
 * local files go through api() on single-thread executors. Recording, settings, permission and
 * audio commands run on the UI thread. The encrypted session cookie, the owner id in the "account"
 * preferences and the clipGeneration counter are shared state, and most paths read them.
 * clearSession wipes the session together with every cached report for that owner.
 */
package si.torrodex.hisleep;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

import si.torrodex.recorder.HisleepUpdater;

/**
 * Logging in through jsonRequest stores the session and owner, and localOwner then stays non-empty
 * until clearSession removes both keys.
 */
public final class MainActivity extends Activity {
	/**
	 * Pseudo-origin for the page. Requests to it never reach the network, because
	 * shouldInterceptRequest answers them from bundled assets or from the report caches.
	 */
	private static final String ASSET_ORIGIN = "https://hisleep.local";
	/**
	 * Base of every HTTP call built by connection(). It is also sent as the Origin header.
	 */
	private static final String ORIGIN = "https://sleep-api.example";
	private static final String KEY_ALIAS = "hisleep-session";
	/**
	 * Accepts only the 8-4-4-4-12 hexadecimal shape. Every recording id is checked against it
	 * before being placed in a URL path or a file name.
	 */
	private static final Pattern RECORDING_ID = Pattern.compile(
		"[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}");
	private static final String SAVE_REPORT_CACHE = "save-report-cache";
	/**
	 * Shared limit of 12 × 1024 × 1024 = 12,582,912. It caps the incoming report payload, each
	 * cache file written and each cache file read back.
	 */
	private static final int MAX_REPORT_CACHE_BYTES = 12 * 1024 * 1024;
	/**
	 * Request codes passed to requestPermissions, so onRequestPermissionsResult can tell a
	 * recording start apart from a settings save.
	 */
	private static final int MIC_PERMISSION = 63;
	private static final int SLEEP_SETTINGS_PERMISSION = 64;

	private WebView page;
	private SharedPreferences preferences;
	private HisleepUpdater updater;
	/**
	 * Each executor runs tasks one at a time, so remote API calls are serialized with each other
	 * but not with local listing or clip downloads.
	 */
	private final ExecutorService requests = Executors.newSingleThreadExecutor();
	private final ExecutorService localReads = Executors.newSingleThreadExecutor();
	private final ExecutorService clips = Executors.newSingleThreadExecutor();
	private final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * True only between onPrepared and the next stopAudio. toggleAudio and the ticker ignore a
	 * player that is still preparing.
	 */
	private boolean prepared;
	/**
	 * Temporary downloaded clip that stopAudio deletes. It stays null for local recordings, which
	 * must not be removed.
	 */
	private File playingFile;
	private MediaPlayer player;
	/**
	 * Written on executor threads after login or logout and read on the UI and WebView threads,
	 * hence volatile. The empty string means signed out.
	 */
	private volatile String session = "";
	/**
	 * Bridge id waiting on a permission dialog, with 0 meaning none. While either field is set,
	 * new recording starts and settings saves are refused.
	 */
	private int recordingRequest;
	private int settingsRequest;
	/**
	 * Settings payload and owner saved across the permission dialog, so the save can be replayed
	 * once the user answers.
	 */
	private JSONObject pendingSleepSettings;
	private String pendingSettingsOwner;
	/**
	 * Set first in onDestroy. Bridge calls, evaluate() and clip callbacks check it so nothing
	 * touches the destroyed WebView.
	 */
	private volatile boolean closed;
	/**
	 * Bumped by every stopAudio. A download or prepare that captured an older value discards its
	 * result instead of starting playback.
	 */
	private volatile int clipGeneration;

	/**
	 * Reports playback as a fraction every 250 ms while the player runs. For example, position
	 * 30,000 of duration 120,000 sends window.hisleepProgress(0.25). It stops rescheduling itself
	 * once playback pauses, ends or is released.
	 */
	private final Runnable playbackTicker = new Runnable() {
		@Override
		public void run() {
			if (!prepared || player == null || !player.isPlaying()) return;
			int total = player.getDuration();
			// Duration can be non-positive for streams whose length is unknown, so the division is
			// skipped and the ticker just keeps polling.
			if (total > 0) {
				int current = player.getCurrentPosition();
				evaluate("window.hisleepProgress(" + ((double) current / total) + ")");
			}
			ui.postDelayed(this, 250);
		}
	};

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		int surface = Color.rgb(19, 20, 39);
		getWindow().setStatusBarColor(surface);
		getWindow().setNavigationBarColor(surface);
		preferences = getSharedPreferences("account", MODE_PRIVATE);
		// Runs before the page loads, so bridge calls see the stored login from the start. A
		// session that cannot be decrypted is cleared inside readSession.
		session = readSession();
		page = new WebView(this);
		page.setBackgroundColor(surface);
		page.getSettings().setJavaScriptEnabled(true);
		page.getSettings().setAllowFileAccess(false);
		page.getSettings().setAllowContentAccess(false);
		page.getSettings().setTextZoom(100);
		page.setWebChromeClient(new WebChromeClient());
		page.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(
				WebView view, WebResourceRequest request
			) {
				Uri url = request.getUrl();
				String origin = url.getScheme() + "://" + url.getAuthority();
				// Cache endpoints answer only subresource GETs on the local origin, so a top-level
				// navigation to them falls through to the 404.
				if (ASSET_ORIGIN.equals(origin) && "GET".equals(request.getMethod())
					&& !request.isForMainFrame()) {
					String path = url.getPath();
					if ("/report-cache.json".equals(path)) return cachedReportResponse();
					if (path != null && path.startsWith("/history-cache/")
						&& path.endsWith(".json")) {
						// Strips the 15-character "/history-cache/" prefix and the 5-character
						// ".json" suffix. For example, "/history-cache/abc.json" yields "abc",
						// which the id pattern then rejects.
						String id = path.substring(15, path.length() - 5);
						if (RECORDING_ID.matcher(id).matches()) return cachedHistoryResponse(id);
					}
				}
				String name = url.getLastPathSegment();
				// The file name is taken from a fixed list, and the full path must equal "/" plus
				// that name. A nested path such as "/x/app.js" is therefore refused even though
				// its last segment matches.
				if ("https".equals(url.getScheme()) && "hisleep.local".equals(
					url.getAuthority()) && ("index.html".equals(name) || "style.css".equals(
					name) || "app.js".equals(name)) && ("/" + name).equals(url.getPath())) {
					String type = "index.html".equals(name) ? "text/html"
						: "style.css".equals(name) ? "text/css" : "application/javascript";
					try {
						return new WebResourceResponse(
							type, "UTF-8", getAssets().open(name));
					} catch (Exception ignored) {}
				}
				return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
					Collections.<String, String>emptyMap(), null);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Returning true cancels every navigation, so the page cannot leave the local
				// origin.
				return true;
			}
		});
		// The state callback passes the update state as a quoted JS string. Optional chaining
		// avoids an error if the page has not defined the hook.
		updater = new HisleepUpdater(this,
			(state, canUpdate) -> evaluate("window.hisleepUpdate?.("
				+ JSONObject.quote(state) + "," + canUpdate + ")"),
			SleepRecordingService::recording);
		page.addJavascriptInterface(new Bridge(), "HisleepNative");
		setContentView(page);
		page.loadUrl(ASSET_ORIGIN + "/index.html");
	}

	public final class Bridge {
		@JavascriptInterface
		public void send(int id, String type, String payload) {
			if (closed) return;
			int limit = SAVE_REPORT_CACHE.equals(type)
				? MAX_REPORT_CACHE_BYTES : 2048;
			if (payload == null || payload.length() > limit) {
				reply(id, null, new Failure(400, SAVE_REPORT_CACHE.equals(type)
					? "报告超过本机缓存大小。" : "请求参数无效。"));
				return;
			}
			if ("close".equals(type)) {
				runOnUiThread(MainActivity.this::finish);
				return;
			}
			if ("update".equals(type)) {
				runOnUiThread(() -> {
					if (SleepRecordingService.recording()) {
						evaluate("window.hisleepUpdate?.('请先结束录音',false)");
						return;
					}
					updater.check();
				});
				return;
			}
			if ("version".equals(type)) {
				// Replies synchronously on the bridge thread, since these calls only read local
				// state.
				reply(id, updater.version(), null);
				return;
			}
			if ("sleep-settings".equals(type)) {
				try {
					String owner = localOwner(MainActivity.this);
					// Both the in-memory session and the stored owner are required. After a logout
					// on another thread, either one being empty gives a 401.
					if (session.isEmpty() || owner.isEmpty()) throw new Failure(
						401, "请先登录 Torrodex。");
					reply(id, new SleepSettings(MainActivity.this, owner).data(
						MainActivity.this), null);
				} catch (Failure failure) {
					reply(id, null, failure);
				} catch (Exception error) {
					reply(id, null, new Failure(0, "无法读取本机录音设置。"));
				}
				return;
			}
			if ("sleep-status".equals(type)) {
				try {
					reply(id, SleepRecordingService.status(
						localOwner(MainActivity.this)), null);
				} catch (Exception error) {
					reply(id, null, new Failure(0, "无法读取录音状态。"));
				}
				return;
			}
			if ("sleep-start".equals(type) || "sleep-stop".equals(type)) {
				// Recording and playback touch the MediaPlayer, permission dialogs and
				// startService, so they are marshalled to the UI thread, where the pending-request
				// fields are also only changed.
				runOnUiThread(() -> recordingCommand(id, type));
				return;
			}
			if ("save-sleep-settings".equals(type)
				|| "sleep-exact-settings".equals(type)
				|| "sleep-background-settings".equals(type)) {
				runOnUiThread(() -> {
					try {
						if ("sleep-exact-settings".equals(type)) {
							// The exact-alarm settings screen exists only from Android 12 (S). On
							// older versions the call just replies with success.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
								startActivity(new Intent(
									Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
									Uri.parse("package:" + getPackageName())));
							}
							reply(id, new JSONObject(), null);
						} else if ("sleep-background-settings".equals(type)) {
							JSONObject request = new JSONObject(payload);
							openBackgroundSettings(request.optString("target"));
							reply(id, new JSONObject(), null);
						} else {
							// Passes true so the first attempt may open a permission dialog. In
							// that case the reply is sent later from onRequestPermissionsResult.
							updateSleepSettings(id, new JSONObject(payload), true);
						}
					} catch (Failure failure) {
						reply(id, null, failure);
					} catch (Exception error) {
						reply(id, null, new Failure(400, "无法保存录音设置。"));
					}
				});
				return;
			}
			if ("play".equals(type) || "play-local".equals(type)
				|| "toggleAudio".equals(type) || "stopAudio".equals(type)) {
				runOnUiThread(() -> {
					if (closed) return;
					try {
						if ("play".equals(type) || "play-local".equals(type)) {
							// Playback is refused while a recording is running, for both remote
							// clips and local files.
							if (SleepRecordingService.recording()) throw new Failure(
								409, "录音期间不能回听。");
							if ("play".equals(type)) {
								play(new JSONObject(payload));
							} else {
								playLocal(new JSONObject(payload));
							}
						} else if ("toggleAudio".equals(type)) {
							toggleAudio();
						} else {
							stopAudio();
							audioState("idle");
						}
						reply(id, new JSONObject(), null);
					} catch (Failure failure) {
						reply(id, null, failure);
					} catch (Exception error) {
						reply(id, null, new Failure(400, "这段录音暂时无法回听。"));
					}
				});
				return;
			}
			// Local file listings run on their own executor so network calls don't block them.
			ExecutorService executor = "sleep-files".equals(type)
				? localReads : requests;
			executor.execute(() -> {
				try {
					Object result = api(type, new JSONObject(payload));
					reply(id, result, null);
				} catch (Failure failure) {
					reply(id, null, failure);
				} catch (Exception error) {
					reply(id, null, new Failure(0, "暂时无法连接 Torrodex，请重试。"));
				}
			});
		}
	}

	/**
	 * Dispatches the executor-run request types. Each case returns a JSON value that becomes the
	 * reply's value, and a thrown Failure becomes the reply's message and status.
	 */
	private Object api(String type, JSONObject payload) throws Exception {
		switch (type) {
			case "register":
			case "login":
				JSONObject credentials = new JSONObject()
					.put("email", payload.getString("email").trim())
					.put("password", payload.getString("password"));
				// Only these POSTs carry a payload, and the payload makes jsonRequest capture the
				// session cookie from the response.
				return jsonRequest("/__torrodex_account/" + type, credentials);
			case "logout":
				if (SleepRecordingService.recording()) throw new Failure(
					409, "请先结束录音再退出登录。");
				// The token is captured before clearSession empties the field. Local state is
				// wiped first, so the remote sign-out is best-effort: its errors are swallowed,
				// and a 3.5-second read timeout keeps logout from waiting long.
				String token = session;
				clearSession();
				runOnUiThread(MainActivity.this::stopAudio);
				if (!token.isEmpty()) {
					HttpURLConnection remote = null;
					try {
						remote = connection("/signout-with-chatgpt", token);
						remote.setReadTimeout(3500);
						remote.getResponseCode();
					} catch (Exception ignored) {
					} finally {
						if (remote != null) remote.disconnect();
					}
				}
				return new JSONObject();
			case "account":
				// Skips the network when signed out. Otherwise the /me path also refreshes the
				// stored owner inside jsonRequest.
				return session.isEmpty() ? new JSONObject()
					: jsonRequest("/__torrodex_account/me", null);
			case "sleep-files": {
				String owner = localOwner(this);
				JSONArray files = new JSONArray();
				for (JSONObject item : SleepStore.list(this, owner)) {
					String id = item.getString("id");
					files.put(new JSONObject()
						.put("id", id)
						.put("at", item.getLong("at"))
						.put("duration", item.optDouble("duration", 0))
						.put("uploaded", item.optBoolean("uploaded"))
						.put("complete", item.optBoolean("complete"))
						.put("queued", item.optBoolean("queued"))
						.put("active", SleepRecordingService.active(id))
						.put("uploading", SleepStore.syncing(id)));
				}
				// The owner is read again after listing. If the account changed meanwhile, an
				// empty list is returned instead of the previous owner's files.
				return owner.equals(localOwner(this)) ? files : new JSONArray();
			}
			case "sleep-sync":
			case "sleep-delete":
				try {
					String id = getRecordingId(payload);
					String owner = localOwner(this);
					if ("sleep-delete".equals(type)) {
						// Audio is stopped before the delete so a local file being played is
						// released first.
						runOnUiThread(MainActivity.this::stopAudio);
						SleepStore.delete(this, owner, id);
					} else {
						SleepStore.queue(this, owner, id);
						SleepSyncJob.schedule(this);
					}
					return new JSONObject();
				} catch (Exception fileError) {
					// Any failure here, including an invalid id, is reported as the same 400.
					throw new Failure(400, "操作无法完成，请确认录音已保存。");
				}
			case "sleep-sync-all": {
				String owner = localOwner(this);
				if (owner.isEmpty()) throw new Failure(401, "请先登录 Torrodex。");
				int count = SleepStore.queueAll(this, owner);
				// The sync job is scheduled only when queueAll reports at least one queued item.
				if (count > 0) SleepSyncJob.schedule(this);
				return new JSONObject().put("count", count);
			}
			case SAVE_REPORT_CACHE:
				saveReportCache(payload);
				return new JSONObject();
			case "sleep-levels": {
				String owner = localOwner(this);
				String id = getRecordingId(payload);
				if (owner.isEmpty()) throw new Failure(401, "请先登录 Torrodex。");
				return sleepLevels(owner, id, payload.optString("revision"));
			}
			case "report": {
				String id = getRecordingId(payload);
				String owner = localOwner(this);
				// Copies a fixed set of fields and compacts the events, so the reply and the
				// history cache hold only what the page uses.
				JSONObject body = jsonRequest(
					"/api/recordings/" + id, null);
				JSONObject record = body.getJSONObject("record");
				JSONObject diarization = record.optJSONObject("diarization");
				JSONObject analysis = record.optJSONObject("analysis");
				JSONObject reportObject = new JSONObject();
				String[] fields = {"id", "recorded_at", "duration", "status", "timing", "revision"};
				for (String field : fields) reportObject.put(field, record.opt(field));
				if (diarization != null) {
					reportObject.put("soundModel", diarization.opt("soundModel"));
					JSONObject sound = diarization.optJSONObject("sleepSound");
					if (sound != null) {
						reportObject.put("sleepEvents", compactEvents(
							sound.optJSONArray("events")));
					}
				}
				// Fallback order for events: diarization.sleepSound.events, then
				// diarization.events, then analysis.events. Each missing source yields an empty
				// array from compactEvents.
				if (!reportObject.has("sleepEvents")) {
					JSONArray events = diarization == null ? null
						: diarization.optJSONArray("events");
					if (events == null && analysis != null) {
						events = analysis.optJSONArray("events");
					}
					reportObject.put("events", compactEvents(events));
				}
				try {
					// Caching failures are ignored, so the report is still returned when the disk
					// write fails.
					saveHistoryReport(owner, id, reportObject);
				} catch (Exception ignored) {}
				return reportObject;
			}
			case "records": {
				JSONObject response = jsonRequest(
					"/api/recordings?lite=1", null);
				JSONArray records = response.getJSONArray("records");
				JSONArray result = new JSONArray();
				for (int index = 0; index < records.length(); index++) {
					JSONObject source = records.getJSONObject(index);
					String id = source.optString("id");
					// Records are skipped when their id fails the pattern or when they lack
					// timing.sleepMarkers, and only the listed fields are kept for each one.
					if (!RECORDING_ID.matcher(id).matches()) continue;
					JSONObject timing = source.optJSONObject("timing");
					if (timing == null || timing.optJSONArray("sleepMarkers") == null) {
						continue;
					}
					result.put(new JSONObject()
						.put("id", id)
						.put("recorded_at", source.optString("recorded_at"))
						.put("duration", source.opt("duration"))
						.put("status", source.optString("status"))
						.put("revision", source.opt("revision"))
						.put("timing", new JSONObject()
							.put("sleepMarkers", timing.getJSONArray("sleepMarkers"))
							.put("endedAt", timing.opt("endedAt"))));
				}
				return result;
			}
		}
		throw new Failure(400, "操作无效。");
	}

	/**
	 * Saves the page's combined report under the current owner, then prunes that owner's history
	 * directory to the recordings in payload.list. It is synchronized on the activity, like the
	 * other cache readers and writers, so a prune never races a cache read.
	 */
	private synchronized void saveReportCache(JSONObject payload)
		throws Exception {
		String owner = localOwner(this);
		// The payload's user.id must equal the stored owner, so a report built for another account
		// is never written.
		if (session.isEmpty() || owner.isEmpty()
			|| !owner.equals(payload.getJSONObject("user").optString("id"))) {
			throw new Failure(400, "当前账号的报告缓存未保存。");
		}
		writeReportFile(reportCache(), payload);
		JSONArray records = payload.optJSONArray("list");
		File[] files = historyDirectory(owner).listFiles(
			(directory, name) -> name.endsWith(".json"));
		// Without a list, or when the directory cannot be listed, nothing is pruned.
		if (records == null || files == null) return;
		// Drop cached history files for recordings no longer in the report list.
		Set<String> keepNames = new HashSet<>();
		for (int index = 0; index < records.length(); index++) {
			JSONObject record = records.optJSONObject(index);
			if (record == null) continue;
			String id = record.optString("id");
			keepNames.add(id + ".json");
			keepNames.add(id + ".levels.json");
		}
		for (File file : files) {
			if (!keepNames.contains(file.getName())) {
				new AtomicFile(file).delete();
			}
		}
	}

	private AtomicFile reportCache() {
		return new AtomicFile(new File(getFilesDir(), "sleep-report.json"));
	}

	/**
	 * Second copy of the report in the cache directory. It is only read as a fallback and deleted
	 * on sign-out.
	 */
	private AtomicFile previousReportCache() {
		return new AtomicFile(new File(getCacheDir(), "sleep-report.json"));
	}

	/**
	 * Encodes the payload to UTF-8, rejects anything over the cache limit, and writes it through
	 * AtomicFile. A failed write calls failWrite, so the previous file contents survive.
	 */
	private void writeReportFile(AtomicFile file, JSONObject payload)
		throws Exception {
		byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
		if (data.length > MAX_REPORT_CACHE_BYTES) throw new Failure(
			400, "报告超过本机缓存大小。");
		FileOutputStream stream = null;
		try {
			stream = file.startWrite();
			stream.write(data);
			file.finishWrite(stream);
		} catch (Exception error) {
			if (stream != null) file.failWrite(stream);
			throw new Failure(0, "无法写入本机报告缓存。");
		}
	}

	private File historyDirectory(String owner) {
		// The owner id is URI-encoded, so characters such as '/' cannot produce a path outside the
		// files directory.
		return new File(getFilesDir(), "sleep-history-" + Uri.encode(owner));
	}

	/**
	 * Returns the cached levels file when its stored revision equals the requested one and it
	 * still has bins. Otherwise it fetches fresh levels and caches them tagged with the revision.
	 * The lock is held only around file access, so the network fetch does not block the
	 * synchronized cache endpoints.
	 */
	private JSONObject sleepLevels(String owner, String id, String revision)
		throws Exception {
		AtomicFile file = new AtomicFile(new File(
			historyDirectory(owner), id + ".levels.json"));
		synchronized (this) {
			try (InputStream input = file.openRead()) {
				JSONObject cached = new JSONObject(new String(
					readBytes(input, MAX_REPORT_CACHE_BYTES),
					StandardCharsets.UTF_8));
				if (revision.equals(cached.optString("revision"))
					&& cached.optJSONArray("bins") != null) return cached;
			} catch (Exception ignored) {}
		}
		JSONObject levels = jsonRequest("/api/recordings/" + id
			+ "/sleep-levels-cache", null);
		if (levels.optJSONArray("bins") != null) {
			synchronized (this) {
				// The owner is checked again after the fetch, so levels requested before a logout
				// or account switch are not written into that owner's directory.
				if (owner.equals(localOwner(this))) {
					try {
						writeReportFile(file, levels.put("revision", revision));
					} catch (Exception ignored) {}
				}
			}
		}
		return levels;
	}

	private synchronized void saveHistoryReport(
		String owner, String id, JSONObject payload
	) throws Exception {
		// Writes nothing when signed out, when the owner changed, or when the payload's id differs
		// from the file name id.
		if (session.isEmpty() || owner.isEmpty()
			|| !owner.equals(localOwner(this))
			|| !id.equals(payload.optString("id"))) return;
		writeReportFile(new AtomicFile(
			new File(historyDirectory(owner), id + ".json")), payload);
	}

	/**
	 * Serves a stored per-recording report. It answers the JSON literal null when signed out or
	 * when the file is missing or unreadable.
	 */
	private synchronized WebResourceResponse cachedHistoryResponse(String id) {
		String owner = localOwner(this);
		if (!session.isEmpty() && !owner.isEmpty()) {
			AtomicFile file = new AtomicFile(
				new File(historyDirectory(owner), id + ".json"));
			try (InputStream input = file.openRead()) {
				return cacheResponse(readBytes(input, MAX_REPORT_CACHE_BYTES));
			} catch (Exception ignored) {}
		}
		return cacheResponse("null".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Answers "{}" unless one of the two report files parses and belongs to the current owner. The
	 * session and owner are re-checked after reading, so a sign-out during the read still yields
	 * "{}".
	 */
	private synchronized WebResourceResponse cachedReportResponse() {
		byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
		String owner = localOwner(this);
		if (!session.isEmpty() && !owner.isEmpty()) {
			// Prefer the current cache, falling back to the older cache location.
			AtomicFile[] files = {reportCache(), previousReportCache()};
			for (AtomicFile file : files) {
				try (InputStream input = file.openRead()) {
					byte[] data = readBytes(input, MAX_REPORT_CACHE_BYTES);
					JSONObject value = new JSONObject(new String(
						data, StandardCharsets.UTF_8));
					if (!session.isEmpty() && owner.equals(localOwner(this))
						&& owner.equals(value.getJSONObject("user")
							.optString("id"))) {
						answer = data;
						break;
					}
				} catch (Exception ignored) {}
			}
		}
		return cacheResponse(answer);
	}

	private static WebResourceResponse cacheResponse(byte[] data) {
		Map<String, String> headers =
			Collections.singletonMap("Cache-Control", "no-store");
		return new WebResourceResponse("application/json", "UTF-8",
			200, "OK", headers, new ByteArrayInputStream(data));
	}

	/**
	 * Keeps only events with finite start and end, end greater than start, and a non-empty label,
	 * and trims evidence to 200 chars. Missing numbers read as NaN and are dropped, and a null
	 * source gives an empty array.
	 */
	private static JSONArray compactEvents(JSONArray source) throws Exception {
		JSONArray events = new JSONArray();
		if (source == null) return events;
		for (int index = 0; index < source.length(); index++) {
			JSONObject item = source.optJSONObject(index);
			if (item == null) continue;
			double start = item.optDouble("start");
			double end = item.optDouble("end");
			String label = item.optString("label");
			if (!Double.isFinite(start) || !Double.isFinite(end)
				|| end <= start || label.isEmpty()) continue;
			String evidence = item.optString("evidence");
			events.put(new JSONObject()
				.put("start", start)
				.put("end", end)
				.put("label", label)
				.put("evidence", evidence.substring(0, Math.min(
					200, evidence.length()))));
		}
		return events;
	}

	private static String getRecordingId(JSONObject payload) throws Exception {
		String id = payload.getString("id");
		if (!RECORDING_ID.matcher(id).matches()) throw new Failure(400, "录音编号无效。");
		return id;
	}

	/**
	 * Stop only asks the service to wake when this owner's recording is active, and otherwise
	 * replies success anyway. Start is refused while a recording or a permission request is
	 * pending, or while the schedule is enabled.
	 */
	private void recordingCommand(int id, String type) {
		String owner = localOwner(this);
		if (owner.isEmpty()) {
			reply(id, null, new Failure(401, "请先登录 Torrodex。"));
			return;
		}
		if ("sleep-stop".equals(type)) {
			try {
				if (SleepRecordingService.recording()
					&& SleepRecordingService.status(owner).optBoolean("active")) {
					startService(new Intent(this, SleepRecordingService.class)
						.setAction("si.torrodex.hisleep.WAKE"));
				}
				reply(id, new JSONObject(), null);
			} catch (Exception error) {
				reply(id, null, new Failure(0, "无法结束录音，请重试。"));
			}
			return;
		}
		if (SleepRecordingService.recording() || recordingRequest != 0) {
			reply(id, null, new Failure(409, "已有录音正在进行。"));
			return;
		}
		if (new SleepSettings(this, owner).enabled) {
			reply(id, null, new Failure(
				409, "作息已开启，录音将在设定时间自动开始。"));
			return;
		}
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
			!= PackageManager.PERMISSION_GRANTED) {
			recordingRequest = id;
			// From Android 13 (TIRAMISU), notification permission is requested alongside the
			// microphone. The later result check looks only at RECORD_AUDIO.
			requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? new String[] {Manifest.permission.RECORD_AUDIO,
					Manifest.permission.POST_NOTIFICATIONS}
				: new String[] {Manifest.permission.RECORD_AUDIO}, MIC_PERMISSION);
			return;
		}
		startSleep(id);
	}

	/**
	 * Validates and saves either the schedule or the location flag. When the required permission
	 * is missing, it parks the request and replies later. The flag is false on the replay after a
	 * dialog, so a denial ends with a 403 instead of another prompt.
	 */
	private void updateSleepSettings(
		int id, JSONObject payload, boolean allowPermissionRequest
	) throws Exception {
		String owner = localOwner(this);
		if (owner.isEmpty()) throw new Failure(401, "请先登录 Torrodex。");
		if (SleepRecordingService.recording()
			|| recordingRequest != 0 || settingsRequest != 0) {
			throw new Failure(409, "请等当前录音或权限操作结束。");
		}
		SleepSettings current = new SleepSettings(this, owner);
		boolean location = "location".equals(payload.optString("kind"));
		boolean enabled = payload.getBoolean("enabled");
		// A location-only change keeps the stored start and end, so only the schedule kind must
		// supply them.
		int start = location ? current.start : payload.getInt("start");
		int end = location ? current.end : payload.getInt("end");
		// Both values must lie in 0..1439 and differ, and SleepSettings.length must not exceed 960
		// (16 × 60).
		if (start < 0 || start >= 1440 || end < 0 || end >= 1440
			|| start == end || SleepSettings.length(start, end) > 16 * 60) {
			throw new Failure(400, "请选择不同的睡觉和起床时间，单段最长 16 小时。");
		}
		String permission = location ? Manifest.permission.ACCESS_COARSE_LOCATION
			: Manifest.permission.RECORD_AUDIO;
		// Permission is demanded only when enabling. Disabling always saves.
		if (enabled && checkSelfPermission(permission)
			!= PackageManager.PERMISSION_GRANTED) {
			if (!allowPermissionRequest) throw new Failure(
				403, location ? "请允许大致位置后开启网络定位。"
					: "请允许麦克风后开启作息录音。");
			settingsRequest = id;
			pendingSleepSettings = payload;
			pendingSettingsOwner = owner;
			requestPermissions(!location && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? new String[] {permission, Manifest.permission.POST_NOTIFICATIONS}
				: new String[] {permission}, SLEEP_SETTINGS_PERMISSION);
			return;
		}
		if (location) {
			current.saveLocation(enabled);
		} else {
			current.saveSchedule(enabled, start, end);
		}
		// Settings are read back after saving. The service is armed if the result is enabled, or
		// stopped if it was only armed, and the reply carries the fresh data.
		SleepSettings next = new SleepSettings(this, owner);
		if (next.enabled) {
			armSchedule(owner);
		} else if (SleepRecordingService.armed()) {
			stopService(new Intent(this, SleepRecordingService.class));
		}
		reply(id, new SleepSettings(this, owner).data(this), null);
	}

	private void armSchedule(String owner) {
		// Silently does nothing when signed out, while recording, or without microphone
		// permission. Callers rely on this to re-arm freely.
		if (owner.isEmpty() || SleepRecordingService.recording()
			|| checkSelfPermission(Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) return;
		startForegroundService(new Intent(this, SleepRecordingService.class)
			.setAction("si.torrodex.hisleep.ARM")
			.putExtra("owner", owner));
	}

	private void openBackgroundSettings(String target) {
		// The battery screen is tried first. Any other target, or a device without that screen,
		// opens the app details page.
		if ("battery".equals(target)) {
			try {
				startActivity(new Intent(
					Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
				return;
			} catch (ActivityNotFoundException ignored) {}
		}
		startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
			Uri.parse("package:" + getPackageName())));
	}

	private void startSleep(int id) {
		try {
			String owner = localOwner(this);
			if (owner.isEmpty()) throw new Failure(401, "请先登录 Torrodex。");
			// Any clip being played is stopped before the foreground recording service is started
			// for the current owner.
			stopAudio();
			startForegroundService(new Intent(this, SleepRecordingService.class)
				.setAction("si.torrodex.hisleep.START_SLEEP")
				.putExtra("owner", owner));
			reply(id, new JSONObject(), null);
		} catch (Failure failure) {
			reply(id, null, failure);
		} catch (Exception error) {
			reply(id, null, new Failure(0, "无法开始麦克风录音。"));
		}
	}

	@Override
	public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(request, permissions, results);
		if (request == SLEEP_SETTINGS_PERMISSION && settingsRequest != 0) {
			int id = settingsRequest;
			JSONObject payload = pendingSleepSettings;
			String owner = pendingSettingsOwner;
			settingsRequest = 0;
			pendingSleepSettings = null;
			pendingSettingsOwner = null;
			try {
				// A save requested under one account is dropped if the owner changed while the
				// dialog was open.
				if (!owner.equals(localOwner(this))) {
					throw new Failure(401, "账号已变化，请重新设置。");
				}
				updateSleepSettings(id, payload, false);
			} catch (Failure failure) {
				reply(id, null, failure);
			} catch (Exception error) {
				reply(id, null, new Failure(400, "无法保存录音设置。"));
			}
			return;
		}
		if (request != MIC_PERMISSION || recordingRequest == 0) return;
		int id = recordingRequest;
		recordingRequest = 0;
		// The permission is checked directly instead of reading the results array, which also
		// covers results that arrive empty.
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
			== PackageManager.PERMISSION_GRANTED) {
			startSleep(id);
		} else {
			reply(id, null, new Failure(403, "请允许使用麦克风后再开始录音。"));
		}
	}

	/**
	 * Builds a request against ORIGIN with redirects and caches off, fixed timeouts, a version
	 * User-Agent and, when present, the session cookie.
	 */
	private HttpURLConnection connection(String path, String session) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(
			ORIGIN + path).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setUseCaches(false);
		connection.setConnectTimeout(10_000);
		connection.setReadTimeout(30_000);
		connection.setRequestProperty("Origin", ORIGIN);
		connection.setRequestProperty("User-Agent",
			"HisleepAndroid/" + updater.version());
		if (!session.isEmpty()) connection.setRequestProperty("Cookie", session);
		return connection;
	}

	/**
	 * Sends a GET, or a JSON POST when a payload is given, and maps the status to a Failure. A 401
	 * on a GET means the session expired, so it signs out locally. A successful POST must carry a
	 * session cookie and a user object, which are then stored.
	 */
	private JSONObject jsonRequest(String path, JSONObject payload) throws Exception {
		HttpURLConnection connection = connection(path, session);
		try {
			if (payload != null) {
				byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
				try {
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					connection.setDoOutput(true);
					connection.setFixedLengthStreamingMode(body.length);
					try (OutputStream output = connection.getOutputStream()) { output.write(body); }
				} finally { Arrays.fill(body, (byte) 0); }
			}
			int status = connection.getResponseCode();
			if (status == 401 && payload == null) {
				clearSession();
				runOnUiThread(MainActivity.this::stopAudio);
				throw new Failure(401, "登录已过期，请重新登录。");
			}
			// A 400 on a POST is treated as bad credentials. Registration passes through selected
			// server messages via registrationError.
			if (status != 200) throw new Failure(status, payload != null && status == 400
				? (path.equals("/__torrodex_account/register")
					? registrationError(connection) : "登录失败，请检查账号和密码。")
				: status == 429 ? "请求较多，请稍后重试。"
				: status == 403 ? "当前账号没有访问权限。" : "Torrodex 暂时无法完成请求，请重试。");
			JSONObject response;
			try (InputStream input = connection.getInputStream()) {
				response = new JSONObject(new String(
					readBytes(input, 32 * 1024 * 1024), StandardCharsets.UTF_8));
			}
			if (payload != null) {
				// A login or registration must hand back a session cookie.
				String cookie = "";
				for (Map.Entry<String, List<String>> header
					: connection.getHeaderFields().entrySet()) {
					if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
					for (String value : header.getValue()) {
						// Only the name=value part before the first ';' is kept, and it must match
						// the expected cookie name with 1 to 250 non-space characters. With
						// several matches, the last one wins.
						String pair = value.split(";", 2)[0].trim();
						if (pair.matches("hearken_session=[^\\s;]{1,250}")) cookie = pair;
					}
				}
				if (cookie.isEmpty() || response.optJSONObject("user") == null) {
					throw new Failure(0, "Torrodex 未返回登录会话。");
				}
				// The encrypted session is committed before the in-memory field changes. A failed
				// commit therefore throws without the app appearing signed in.
				writeSession(cookie, response.getJSONObject("user").getString("id"));
				session = cookie;
				SleepSyncJob.schedule(this);
				runOnUiThread(() -> {
					// Re-arming is posted to the UI thread and done only while the window has
					// focus. Otherwise onResume re-arms later.
					if (hasWindowFocus()) rearmSavedSchedule();
				});
			} else if (path.equals("/__torrodex_account/me")) {
				// Refreshes the stored owner from /me. apply() is asynchronous, unlike the commit
				// used for the session.
				preferences.edit().putString(
					"owner", response.getJSONObject("user").getString("id")).apply();
				SleepSyncJob.schedule(this);
			}
			return response;
		} finally { connection.disconnect(); }
	}

	/**
	 * Reads at most 4096 bytes of the error body and passes the server's message through only when
	 * it is one of three known texts. Anything else gets a generic message.
	 */
	private static String registrationError(HttpURLConnection connection) {
		try (InputStream input = connection.getErrorStream()) {
			if (input != null) {
				JSONObject error = new JSONObject(new String(
					readBytes(input, 4096), StandardCharsets.UTF_8));
				String message = error.optString("error");
				if ("该邮箱已注册，请直接登录。".equals(message)
					|| "请输入有效邮箱。".equals(message)
					|| "密码需为 8–128 个字符。".equals(message)) return message;
			}
		} catch (Exception ignored) {}
		return "注册失败，请检查邮箱和密码后重试。";
	}

	/**
	 * Accumulates the stream and fails as soon as the total would exceed the maximum. For example,
	 * with a 4096 limit, a first 8192-byte chunk throws at once.
	 */
	private static byte[] readBytes(InputStream input, int maximum) throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = input.read(buffer)) != -1) {
			if (output.size() + read > maximum) throw new Failure(
				0, "返回的数据超过读取上限。");
			output.write(buffer, 0, read);
		}
		return output.toByteArray();
	}

	/**
	 * Returns the AES key under KEY_ALIAS in the Android keystore, generating a GCM key without
	 * padding on first use. It is static and synchronized, so concurrent callers do not each
	 * generate one.
	 */
	private static synchronized SecretKey sessionKey() throws Exception {
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		store.load(null);
		SecretKey existing = (SecretKey) store.getKey(KEY_ALIAS, null);
		if (existing != null) return existing;
		KeyGenerator generator = KeyGenerator.getInstance(
			KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
			KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
			.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
		return generator.generateKey();
	}

	private String readSession() {
		// Any decryption failure, such as a lost keystore key, clears the stored login instead of
		// crashing.
		try { return decryptSession(preferences.getString("session", "")); }
		catch (Exception ignored) {
			clearSession();
			return "";
		}
	}

	private static String decryptSession(String packed) throws Exception {
		if (packed.isEmpty()) return "";
		// Stored as "<base64 iv>:<base64 ciphertext>".
		String[] parts = packed.split(":", 2);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, sessionKey(), new GCMParameterSpec(
			128, Base64.decode(parts[0], Base64.NO_WRAP)));
		return new String(cipher.doFinal(Base64.decode(
			parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}

	/**
	 * Owner counts only while a session entry exists. Removing the session therefore signs every
	 * caller out, even if an owner value is left behind.
	 */
	static String localOwner(Context context) {
		SharedPreferences account = context.getSharedPreferences("account", Context.MODE_PRIVATE);
		return account.contains("session") ? account.getString("owner", "") : "";
	}

	/**
	 * Returns {owner, decrypted session} read from preferences without this activity, or two empty
	 * strings if either is missing, not a String, or undecryptable.
	 */
	static String[] localAccount(Context context) {
		Map<String, ?> account = context.getSharedPreferences(
			"account", Context.MODE_PRIVATE).getAll();
		try {
			Object owner = account.get("owner");
			Object packed = account.get("session");
			if (owner instanceof String && packed instanceof String) {
				return new String[] {(String) owner,
					decryptSession((String) packed)};
			}
		} catch (Exception ignored) {}
		return new String[] {"", ""};
	}

	private void writeSession(String session, String owner) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The cipher picks a fresh random IV on each init, and the IV is stored in front of the
		// ciphertext.
		cipher.init(Cipher.ENCRYPT_MODE, sessionKey());
		String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
		String encrypted = Base64.encodeToString(cipher.doFinal(
			session.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		// commit() is used instead of apply(), so a failed write is detected and reported.
		if (!preferences.edit().putString("session", iv + ":" + encrypted)
			.putString("owner", owner).commit()) {
			throw new Failure(0, "无法保存登录会话。");
		}
	}

	/**
	 * The owner is read before the keys are removed, since localOwner returns "" afterwards and
	 * the history directory to delete could no longer be found.
	 */
	private synchronized void clearSession() {
		String owner = localOwner(this);
		session = "";
		preferences.edit().remove("session").remove("owner").commit();
		reportCache().delete();
		previousReportCache().delete();
		if (!owner.isEmpty()) {
			File directory = historyDirectory(owner);
			File[] files = directory.listFiles();
			if (files != null) for (File file : files) file.delete();
			directory.delete();
		}
		// An armed but idle schedule is stopped. A recording in progress is left running.
		if (!SleepRecordingService.recording() && SleepRecordingService.armed()) {
			stopService(new Intent(this, SleepRecordingService.class));
		}
	}

	/**
	 * Validates the clip window, stops current audio, then downloads the clip on the clips
	 * executor into a temporary file and prepares it on the UI thread. The generation is captured
	 * after stopAudio, so any later stop or new play invalidates this download.
	 */
	private void play(JSONObject payload) throws Exception {
		String id = getRecordingId(payload);
		String session = this.session;
		double start = payload.getDouble("start");
		double length = payload.getDouble("length");
		// start must be finite and within 0..90,000, length must be finite and within (0, 60], and
		// a session is required.
		if (!Double.isFinite(start) || start < 0 || start > 90_000
			|| !Double.isFinite(length) || length <= 0 || length > 60
			|| session.isEmpty()) throw new Failure(400, "回听参数无效。");
		stopAudio();
		int generation = clipGeneration;
		audioState("loading");
		clips.execute(() -> {
			if (generation != clipGeneration || closed) return;
			HttpURLConnection connection = null;
			File clip = null;
			try {
				connection = connection("/api/recordings/" + id + "/audio?clipStart="
					+ start + "&clipLength=" + length, session);
				// Anything other than a 200 with an audio/ content type counts as failure, and the
				// clip is capped at 2 MiB.
				if (connection.getResponseCode() != 200 || !String.valueOf(
					connection.getContentType()).startsWith("audio/")) {
					throw new Failure(0, "片段无法播放。");
				}
				clip = File.createTempFile("hisleep-clip-", ".mp3", getCacheDir());
				try (InputStream input = connection.getInputStream();
					FileOutputStream output = new FileOutputStream(clip)) {
					output.write(readBytes(input, 2 * 1024 * 1024));
				}
				File ready = clip;
				runOnUiThread(() -> prepareAudio(ready, generation, true));
			} catch (Exception ignored) {
				if (clip != null) clip.delete();
				runOnUiThread(() -> {
					if (!closed && generation == clipGeneration) audioState("error");
				});
			} finally {
				if (connection != null) connection.disconnect();
			}
		});
	}

	/**
	 * Plays a completed local recording in place. removeWhenDone is false, so stopAudio never
	 * deletes the stored file.
	 */
	private void playLocal(JSONObject payload) throws Exception {
		String id = getRecordingId(payload);
		JSONObject record = SleepStore.owned(this, localOwner(this), id);
		if (!record.optBoolean("complete")
			|| record.optDouble("duration", 0) <= 0) {
			throw new Failure(400, "录音尚未就绪。");
		}
		File clip = SleepStore.file(this, id, ".opus");
		if (!clip.isFile()) throw new Failure(404, "本机录音已删除。");
		stopAudio();
		audioState("loading");
		prepareAudio(clip, clipGeneration, false);
	}

	/**
	 * Starts asynchronous preparation on a new player. Each listener first compares its player
	 * with the current one, so callbacks from a released player are ignored.
	 */
	private void prepareAudio(File clip, int generation, boolean removeWhenDone) {
		// Stale generation: a newer stop already happened, so the downloaded clip is removed
		// instead of played.
		if (closed || generation != clipGeneration) {
			if (removeWhenDone) clip.delete();
			return;
		}
		if (removeWhenDone) playingFile = clip;
		try {
			player = new MediaPlayer();
			player.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
			player.setDataSource(clip.getAbsolutePath());
			player.setOnPreparedListener(ready -> {
				if (ready != player) return;
				prepared = true;
				ready.start();
				audioState("playing");
				ui.post(playbackTicker);
			});
			player.setOnCompletionListener(done -> {
				if (done != player) return;
				ui.removeCallbacks(playbackTicker);
				evaluate("window.hisleepProgress(1)");
				audioState("finished");
			});
			player.setOnErrorListener((invalid, what, extra) -> {
				if (invalid == player) {
					stopAudio();
					audioState("error");
				}
				// Returning true marks the error handled, so the completion listener is not called
				// afterwards.
				return true;
			});
			player.prepareAsync();
		} catch (Exception error) {
			stopAudio();
			audioState("error");
		}
	}

	/**
	 * The ticker is removed before branching, so resuming never leaves two copies of it posted.
	 */
	private void toggleAudio() {
		if (!prepared || player == null) return;
		ui.removeCallbacks(playbackTicker);
		if (player.isPlaying()) {
			player.pause();
			audioState("paused");
		} else {
			player.start();
			audioState("playing");
			ui.post(playbackTicker);
		}
	}

	/**
	 * Releases the player, drops pending ticks, and deletes any downloaded clip. It is safe to
	 * call repeatedly, and every call advances clipGeneration.
	 */
	private void stopAudio() {
		// Bumping the generation invalidates any clip download still in flight.
		clipGeneration++;
		ui.removeCallbacks(playbackTicker);
		prepared = false;
		if (player != null) { player.release(); player = null; }
		if (playingFile != null) { playingFile.delete(); playingFile = null; }
	}

	private void audioState(String state) {
		evaluate("window.hisleepAudio(" + JSONObject.quote(state) + ")");
	}

	/**
	 * Sends {"value": ...} on success or {"message", "status"} on failure to window.hisleepReply
	 * with the request id. A null value yields {} because JSONObject.put with null removes the
	 * key.
	 */
	private void reply(int id, Object value, Failure failure) {
		JSONObject response = new JSONObject();
		try {
			if (failure == null) response.put("value", value);
			else response.put("message", failure.getMessage()).put("status", failure.status);
		} catch (Exception ignored) {}
		evaluate("window.hisleepReply(" + id + "," + response + ")");
	}

	/**
	 * Every script goes through the UI thread and is dropped once the activity is closed.
	 */
	private void evaluate(String script) {
		runOnUiThread(() -> { if (!closed) page.evaluateJavascript(script, null); });
	}

	@Override
	public void onBackPressed() { evaluate("window.hisleepBack()"); }

	@Override
	protected void onResume() {
		// On each resume, the updater is resumed and a saved enabled schedule is re-armed, then
		// the page is told it resumed.
		super.onResume();
		if (updater != null) updater.resume();
		rearmSavedSchedule();
		evaluate("window.hisleepResume?.()");
	}

	private void rearmSavedSchedule() {
		String owner = localOwner(this);
		// Skipped while a settings permission request is parked, so arming does not race the
		// pending save.
		if (session.isEmpty() || owner.isEmpty() || settingsRequest != 0
			|| !new SleepSettings(this, owner).enabled) return;
		// Start failures are swallowed here, since a resume should not crash over arming.
		try { armSchedule(owner); }
		catch (RuntimeException ignored) {}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Playback never continues once the activity is no longer visible.
		stopAudio();
		audioState("idle");
	}

	@Override
	protected void onDestroy() {
		// closed is set before anything is torn down, so in-flight tasks and callbacks stop
		// touching the WebView. shutdownNow interrupts the executors, and the WebView is destroyed
		// last.
		closed = true;
		updater.close();
		stopAudio();
		requests.shutdownNow();
		localReads.shutdownNow();
		clips.shutdownNow();
		page.destroy();
		super.onDestroy();
	}

	/**
	 * Carries the status reported to the page: an HTTP-like code such as 400, 401, 403 or 409, or
	 * 0 for network and local failures.
	 */
	private static final class Failure extends Exception {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
