/*
 * Runs a foreground VPN service that first fetches an access snapshot on a worker thread, then
 * either builds one tunnel from a single stored link or walks pages of vless links from a feed,
 * keeping the first candidate whose core passes ConnectionCheck. Worker threads only post results
 * to the main handler, and each posted callback compares a captured generation or core reference
 * so replies from an abandoned attempt are dropped. releaseTunnel bumps generation and clears all
 * per-attempt state. While active, an expiry timer and a five-minute refresh keep re-checking the
 * snapshot. Static fields publish connection status to other classes.
 */
package tv.elvirex.testvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Base64;

import go.Seq;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Set;

import libv2ray.CoreCallbackHandler;
import libv2ray.CoreController;
import libv2ray.Libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tunnel extends VpnService {
	static final String DISCONNECT = "tv.elvirex.testvpn.DISCONNECT";
	/**
	 * Status read outside the service; volatile makes writes from the main thread visible to other
	 * threads.
	 */
	static volatile boolean active;
	static volatile boolean checking;
	static volatile long connectedAt;
	static volatile String notice = "";

	CoreController core;
	ParcelFileDescriptor tun;

	private static final String SCRIPT_URL = Feed.DEFAULT_SOURCE;

	/**
	 * Incremented on each start and each release; async callbacks capture it and return when it no
	 * longer matches, so a late reply cannot act on a newer attempt.
	 */
	private int generation;
	private Thread pendingRequest, candidateCheck;
	private Runnable timeout;
	private String source;
	private JSONArray page;
	private Fragments fragments;
	private Set<String> routedPackages;
	private boolean routeAllApps, listMode, keepStatus;
	/**
	 * nextRow is the feed row to request next, with 0 meaning no further pages; offset indexes the
	 * next entry of page to try.
	 */
	private int nextRow, offset;
	private ClientError.Code lastCandidateFailure;
	private AccessClient accessClient;
	private AccessClient.Snapshot access;
	private Thread accessRequest;
	private static final long ACCESS_REFRESH_MS = 5L * 60 * 1000;
	private final Runnable accessExpiry = this::scheduleAccessExpiry;
	private final Runnable accessRefresh = this::refreshAccess;

	static String traffic = "";
	final long[][] bytes = new long[2][2]; // [протокол][0=tx 1=rx], 0=TCP 1=UDP, обнуляется при запуске кандидата
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable sample = new Runnable() {
		public void run() {
			// Sampling stops rescheduling itself once any condition fails; hasCurrentAccess may
			// also end the service here.
			if (!active || !hasCurrentAccess() || core == null || !core.getIsRunning()) return;
			String s = core.queryAllOutboundTrafficStats();
			if (s != null) for (String r : s.split(";")) {
				String[] f = r.split(",");
				if (f.length != 3) continue;
				int p = "app-tcp".equals(f[0]) ? 0 : "app-udp".equals(f[0]) ? 1 : -1;
				int d = "uplink".equals(f[1]) ? 0 : "downlink".equals(f[1]) ? 1 : -1;
				// Each value is added to the running total, e.g. "app-tcp,uplink,512" adds 512 to
				// bytes[0][0]; unknown tags, wrong field counts and bad numbers are skipped.
				if (p >= 0 && d >= 0) try { bytes[p][d] += Long.parseLong(f[2]); } catch (NumberFormatException e) {}
			}
			traffic = "\nТрафик приложений (байт)\nTCP ↑ " + bytes[0][0] + "   ↓ " + bytes[0][1]
				+ "\nUDP ↑ " + bytes[1][0] + "   ↓ " + bytes[1][1];
			handler.postDelayed(this, 2000);
		}
	};

	private void error(ClientError.Code code) {
		finishWithStatus(ClientError.Operation.CONNECT.message(code));
	}

	private void finishWithStatus(String message) {
		// keepStatus makes releaseTunnel keep this notice instead of clearing it.
		keepStatus = true;
		notice = message;
		disconnect();
	}

	/**
	 * On failure this ends the whole service, so callers only need to return when it yields false.
	 */
	private boolean hasCurrentAccess() {
		if (access == null) {
			error(ClientError.Code.ACCESS_UNAVAILABLE);
			return false;
		}
		if (!access.allowsConnection()) {
			finishWithStatus("Срок доступа закончился");
			return false;
		}
		return true;
	}

	private void scheduleAccessExpiry() {
		handler.removeCallbacks(accessExpiry);
		// The rerun calls hasCurrentAccess again when the remaining time elapses; Math.max keeps
		// the delay at 1 ms or more when remainingMillis is zero or negative.
		if (active && hasCurrentAccess() && access.enabled)
			handler.postDelayed(accessExpiry, Math.max(1, access.remainingMillis()));
	}

	private void scheduleAccessRefresh() {
		handler.removeCallbacks(accessRefresh);
		if (active) handler.postDelayed(accessRefresh, ACCESS_REFRESH_MS);
	}

	private void refreshAccess() {
		if (!active || !hasCurrentAccess()) return;
		AccessClient client = accessClient;
		int id = generation;
		accessRequest = new Thread(() -> {
			AccessClient.Snapshot updated = null;
			// A failed status request keeps the old snapshot; both timers are rescheduled either
			// way, so the next refresh retries after five minutes.
			try { updated = client.status(); } catch (Exception unavailable) {}
			AccessClient.Snapshot result = updated;
			handler.post(() -> {
				if (!active || generation != id) return;
				accessRequest = null;
				if (result != null) access = result;
				scheduleAccessExpiry();
				scheduleAccessRefresh();
			});
		}, "elvirex-access-refresh");
		accessRequest.start();
	}

	private void requestFailed(Exception failure, ClientError.Code unavailable) {
		ClientError.Code code = ClientError.code(failure, unavailable);
		// ACCESS_REQUIRED is shown as expired access; every other code goes through the connect
		// error text.
		if (code == ClientError.Code.ACCESS_REQUIRED) finishWithStatus("Срок доступа закончился");
		else error(code);
	}

	private void candidateFailed(ClientError.Code code) {
		// In list mode a failure is recorded and the next candidate tried; the last recorded code
		// is reported only when the feed runs out.
		if (listMode) {
			lastCandidateFailure = code;
			nextCandidate();
		} else error(code);
	}

	// Пробует следующую ссылку текущей страницы; когда страница исчерпана, запрашивает следующую.
	private void nextCandidate() {
		if (!active || !hasCurrentAccess()) return;
		// Tears down the previous candidate's timeout, check thread, tun and core before trying
		// another.
		stopCandidate();
		int total = page == null ? 0 : page.length();
		while (offset < total) {
			String raw = page.optString(offset++).trim();
			// Entries that are not vless links are skipped without changing lastCandidateFailure.
			if (!raw.startsWith("vless://")) continue;
			try {
				String config = Profile.config(raw, true, fragments);
				openTunnel(config);
				return;
			} catch (Exception ignored) {
				// Only the default NO_PROFILES is replaced, so an earlier VPN failure code is not
				// overwritten by a parse failure.
				if (lastCandidateFailure == ClientError.Code.NO_PROFILES)
					lastCandidateFailure = ClientError.Code.PROFILE_INVALID;
			}
		}
		// nextRow 0 means the feed reported no further page, so the recorded failure ends the
		// service.
		if (nextRow == 0) {
			error(lastCandidateFailure);
			return;
		}
		int row = nextRow, id = generation;
		String sheet = source;
		// Access credentials are attached only when the list source equals SCRIPT_URL; any other
		// source gets the bare row request.
		AccessClient authenticatedClient = SCRIPT_URL.equals(sheet) ? accessClient : null;
		pendingRequest = new Thread(() -> {
			try {
				JSONObject request = new JSONObject().put("row", row);
				if (authenticatedClient != null) request = authenticatedClient.authorize(request);
				JSONObject result = Feed.page(sheet, request);
				JSONArray keys = result.getJSONArray("keys");
				int next = result.getInt("next");
				// Следующая строка должна продвигать курсор; иначе сервис мог бы бесконечно запрашивать одну страницу.
				if (next != 0 && next <= row) throw new IllegalArgumentException();
				handler.post(() -> {
					if (!active || id != generation) return;
					pendingRequest = null;
					// The new page replaces the old one and scanning restarts at offset 0,
					// continuing on the main thread.
					page = keys;
					offset = 0;
					nextRow = next;
					nextCandidate();
				});
			} catch (Exception failure) {
				handler.post(() -> {
					if (!active || id != generation) return;
					pendingRequest = null;
					requestFailed(failure, ClientError.Code.RESPONSE_FORMAT);
				});
			}
		}, "elvirex-key-list");
		pendingRequest.start();
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// A DISCONNECT intent stops the service even while an attempt is in progress.
		if (intent != null && DISCONNECT.equals(intent.getAction())) {
			disconnect();
			return START_NOT_STICKY;
		}
		// Повторный запуск во время уже идущего подключения игнорируется.
		if (active) return START_NOT_STICKY;

		keepStatus = false;
		// Defaults the failure code so an empty or link-free feed reports NO_PROFILES.
		lastCandidateFailure = ClientError.Code.NO_PROFILES;
		SharedPreferences settings = getSharedPreferences("test", MODE_PRIVATE);
		// Набор полей читается один раз на попытку, чтобы все резервные кандидаты получили одинаковые фрагменты.
		fragments = new Fragments(settings);
		RoutedApps.initialize(this, settings);
		routeAllApps = RoutedApps.all(settings);
		routedPackages = RoutedApps.selected(settings);
		NotificationManager manager = getSystemService(NotificationManager.class);
		// IMPORTANCE_LOW → не звучит
		manager.createNotificationChannel(new NotificationChannel("vpn", "Elvirex VPN", NotificationManager.IMPORTANCE_LOW));
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, Main.class),
				PendingIntent.FLAG_IMMUTABLE);
		startForeground(1, new Notification.Builder(this, "vpn")
				.setContentTitle("Elvirex VPN")           // видно в шторке
				.setSmallIcon(android.R.drawable.ic_lock_lock)
				.setOngoing(true).setContentIntent(open).build());

		// A new generation invalidates callbacks still pending from any earlier attempt.
		int id = ++generation;
		active = true;
		checking = true;
		notice = "";
		// The stored link falls back to SCRIPT_URL when none is saved.
		String sheet = settings.getString("link", SCRIPT_URL);

		pendingRequest = new Thread(() -> {
			try {
				AccessClient client = new AccessClient(this, settings);
				AccessClient.Snapshot snapshot = client.status();
				// The snapshot is applied on the main thread, where all service state is changed.
				handler.post(() -> {
					if (!active || id != generation) return;
					pendingRequest = null;
					beginConnection(sheet, client, snapshot);
				});
			} catch (Exception failure) {
				handler.post(() -> {
					if (!active || id != generation) return;
					pendingRequest = null;
					requestFailed(failure, ClientError.Code.ACCESS_UNAVAILABLE);
				});
			}
		}, "elvirex-access");
		pendingRequest.start();
		return START_NOT_STICKY;
	}

	private void beginConnection(String sheet, AccessClient client, AccessClient.Snapshot snapshot) {
		accessClient = client;
		access = snapshot;
		// hasCurrentAccess may already have ended the service; scheduleAccessExpiry checks it
		// again, hence the second active test.
		if (!hasCurrentAccess()) return;
		scheduleAccessExpiry();
		scheduleAccessRefresh();
		if (!active) return;

		source = sheet;
		// Feed.valid decides between list mode and treating source itself as a single profile
		// link.
		listMode = Feed.valid(source);
		if (listMode) {
			page = null;
			// The first feed request asks for row 2, with no page loaded yet.
			nextRow = 2;
			nextCandidate();
			return;
		}
		try {
			String config = Profile.config(source, true, fragments);
			openTunnel(config);
		} catch (Exception ignored) {
			error(ClientError.Code.PROFILE_INVALID);
		}
	}

	/**
	 * Every callback returns 0 and takes no action.
	 */
	private class CoreCallbacks implements CoreCallbackHandler {
		@Override public long startup() {
			return 0;
		}
		@Override public long shutdown() {
			return 0;
		}
		@Override public long onEmitStatus(long l, String s) {
			return 0;
		}
	}

	private void openTunnel(String config) {
		// Failures here end in candidateFailed, which in list mode moves on and otherwise ends the
		// service.
		if (!active || !hasCurrentAccess()) return;
		try {
			Seq.setContext(getApplicationContext());
			// Случайный ключ для окружения ядра на каждый запуск.
			byte[] random = new byte[32];
			new SecureRandom().nextBytes(random);
			Libv2ray.initCoreEnv(getFilesDir().getAbsolutePath(),
					Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
			core = Libv2ray.newCoreController(new CoreCallbacks());
			// One /30 address and a default IPv4 route send all IPv4 traffic of the selected apps
			// into the tunnel.
			VpnService.Builder builder = new VpnService.Builder().setSession("Elvirex")
					.setMtu(1500).addAddress("10.83.0.1", 30).addRoute("0.0.0.0", 0).addDnsServer("1.1.1.1");
			// Set when routing all apps or any selected app matches ConnectionCheck.youtubeApp; it
			// lengthens the timeout and is passed to the check.
			boolean youtube = routeAllApps;
			if (routeAllApps) builder.addDisallowedApplication(getPackageName()); // режим всех приложений исключает Elvirex из VPN
			else {
				int allowed = 0;
				for (String packageName : routedPackages) {
					if (packageName.equals(getPackageName())) continue; // собственный пакет через VPN не направляется
					try {
						builder.addAllowedApplication(packageName);
						allowed++;
						if (ConnectionCheck.youtubeApp(packageName)) youtube = true;
					}
					catch (PackageManager.NameNotFoundException ignored) {}
				}
				// Packages that are not installed are skipped; with none left the service ends
				// even in list mode, since error bypasses candidateFailed.
				if (allowed == 0) {
					error(ClientError.Code.NO_APPS);
					return;
				}
			}
			// Access is rechecked right before establishing the tunnel and again after the core
			// starts, as time passes between these steps.
			if (!hasCurrentAccess()) return;
			tun = builder.establish();
			if (tun == null) throw new IllegalStateException();
			core.startLoop(config, tun.getFd());
			if (!core.getIsRunning())
				throw new IllegalStateException();
			if (!hasCurrentAccess()) return;
			// Counters restart at zero for each candidate before sampling begins.
			for (long[] protocol : bytes) Arrays.fill(protocol, 0);
			handler.post(sample);
			// Callbacks compare core with running to ignore results from a core that has since been
			// replaced.
			CoreController running = core;
			if (listMode) {
				// Кандидат, не прошедший проверку вовремя, считается неответившим; для YouTube срок больше.
				timeout = () -> {
					if (active && core == running) candidateFailed(ClientError.Code.VPN_NO_RESPONSE);
				};
				handler.postDelayed(timeout, youtube ? 20000L : 10000L);
			}
			boolean youtubeRoute = youtube;
			// The check runs off the main thread; if the timeout already failed this candidate,
			// core has changed and the posted result is dropped.
			candidateCheck = new Thread(() -> {
				boolean works = false;
				try {
					works = ConnectionCheck.works(youtubeRoute, running::measureDelay);
				} catch (Exception ignored) {}
				boolean accepted = works;
				handler.post(() -> {
					if (core != running || !active) return;
					candidateCheck = null;
					if (!hasCurrentAccess()) return;
					// timeout is set only in list mode; removing it stops a late timeout from
					// failing an accepted candidate.
					if (timeout != null) handler.removeCallbacks(timeout);
					// Acceptance clears checking and records the connect time; a failed check in
					// single-link mode ends the service.
					if (accepted) {
						checking = false;
						connectedAt = SystemClock.elapsedRealtime();
					} else candidateFailed(ClientError.Code.VPN_NO_RESPONSE);
				});
			}, "elvirex-vpn-check");
			candidateCheck.start();
		} catch (Exception | LinkageError ignored) {
			// Posting the failure lets the next candidate start after this call has returned, and
			// the generation check drops it if the service was released meanwhile.
			int id = generation;
			handler.post(() -> {
				if (active && id == generation) candidateFailed(ClientError.Code.VPN_START);
			});
		}
	}

	// Система отозвала разрешение VPN
	@Override public void onRevoke() {
		// disconnect runs through the main looper like every other state change.
		new Handler(getMainLooper()).post(this::disconnect);
	}

	private void disconnect() {
		releaseTunnel();
		stopSelf();
	}

	private void stopCandidate() {
		// Nulling core and tun also makes pending check and timeout callbacks of this candidate
		// return early.
		if (timeout != null) {
			handler.removeCallbacks(timeout);
			timeout = null;
		}
		if (candidateCheck != null) {
			candidateCheck.interrupt();
			candidateCheck = null;
		}
		// Статистика трафика сбрасывается перед следующим кандидатом.
		handler.removeCallbacks(sample);
		traffic = "";
		try {
			if (tun != null) tun.close();
		} catch (Exception ignored) {}
		tun = null;
		try {
			if (core != null && core.getIsRunning()) core.stopLoop();
		} catch (Exception ignored) {}
		core = null;
	}

	private void releaseTunnel() {
		// Bumping generation first makes any reply still in flight from the worker threads a
		// no-op.
		++generation;
		active = false;
		checking = false;
		connectedAt = 0;
		handler.removeCallbacks(accessExpiry);
		handler.removeCallbacks(accessRefresh);
		if (accessRequest != null) {
			accessRequest.interrupt();
			accessRequest = null;
		}
		if (pendingRequest != null) {
			pendingRequest.interrupt();
			pendingRequest = null;
		}
		stopCandidate();
		accessClient = null;
		access = null;
		source = null;
		page = null;
		// A notice set by finishWithStatus survives; a plain disconnect clears it.
		if (!keepStatus) notice = "";
		stopForeground(STOP_FOREGROUND_REMOVE);
	}

	@Override public void onDestroy() {
		releaseTunnel();
		super.onDestroy();
	}
}
