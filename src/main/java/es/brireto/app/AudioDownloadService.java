/*
 * Runs one audio download at a time in a foreground service and saves it to the shared Downloads
 * collection, either from a MEGA file link or from a Cloudflare R2 object link. start records a
 * Job in static state and launches the service. onStartCommand spawns a worker thread that runs
 * download, and status lets callers poll that Job's progress, done flag and error. download picks
 * a Source from the link, then streams into a pending MediaStore entry. It publishes that entry
 * only after the whole body arrives, and deletes it on any failure.
 */
package es.brireto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AudioDownloadService extends Service {
	private static final int NOTIFICATION_ID = 8301;
	private static final String CHANNEL = "mega-transfer";

	/**
	 * The finished or replaced job is kept so status can still answer for it after a newer job
	 * starts; only these two jobs are ever reachable.
	 */
	private static Job previous;
	private static Job current;

	/**
	 * Remembers which job already has a thread, so repeated start commands for the same job do not
	 * spawn a second worker.
	 */
	private Job workerJob;
	private Thread worker;

	/**
	 * Slashes and backslashes in the name become underscores, so "a/b.mp3" is saved as "a_b.mp3".
	 * If the service cannot be started, current is rolled back and previous is cleared, so the job
	 * before it is no longer found by status.
	 */
	static synchronized String start(Context context, String link, String name, boolean mega) {
		if (current != null && !current.done) throw new IllegalStateException("Ya hay una descarga en curso.");
		Job job = new Job(link, name.replaceAll("[/\\\\]", "_"), mega);
		previous = current;
		current = job;
		try {
			context.startForegroundService(new Intent(context, AudioDownloadService.class));
		} catch (RuntimeException error) {
			current = previous;
			previous = null;
			throw error;
		}
		return job.id;
	}

	static synchronized JSObject status(String id) {
		// Checks current first and falls back to previous; an unknown id fails even when a job
		// exists.
		Job job = current != null && current.id.equals(id) ? current : previous;
		if (job == null || !job.id.equals(id)) throw new IllegalStateException("No se encuentra esta descarga.");
		JSObject result = new JSObject();
		result.put("progress", job.progress);
		result.put("done", job.done);
		result.put("error", job.error);
		return result;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final Job job;
		synchronized (AudioDownloadService.class) {
			job = current;
		}
		// A start command with no pending job stops the service at once.
		if (job == null || job.done) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		if (workerJob == job) return START_NOT_STICKY;
		workerJob = job;
		NotificationManager manager = getSystemService(NotificationManager.class);
		manager.createNotificationChannel(new NotificationChannel(
			CHANNEL, "Descargas de SoulStar Music en curso", NotificationManager.IMPORTANCE_LOW
		));
		// startForeground must follow the startForegroundService call made in start; it also shows
		// 0% as an indeterminate bar.
		startForeground(NOTIFICATION_ID, progressNotification(job));
		worker = new Thread(() -> download(job, startId), "SoulStar-Audio");
		worker.start();
		return START_NOT_STICKY;
	}

	@Override
	public void onTimeout(int startId, int fgsType) {
		Thread stalled = worker;
		if (stalled != null) stalled.interrupt();
		stopSelf(startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Notification progressNotification(Job job) {
		return new Notification.Builder(this, CHANNEL)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle("Descargando meditación")
			.setContentText(job.name)
			.setProgress(100, job.progress, job.progress == 0)
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setVisibility(Notification.VISIBILITY_PRIVATE)
			.build();
	}

	private void download(Job job, int startId) {
		Uri uri = null;
		String message = "No se pudo completar la descarga.";
		PowerManager.WakeLock wakeLock = getSystemService(PowerManager.class).newWakeLock(
			PowerManager.PARTIAL_WAKE_LOCK,
			"SoulStar:AudioDownload"
		);
		try {
			// The lock releases itself after 21,600,000 ms (six hours) even if the finally block
			// is never reached.
			wakeLock.acquire(21_600_000L);
			URI share = URI.create(job.link);
			// The link is parsed before being cleared; only the URI and Source keep what is
			// needed.
			job.link = null;
			Source source = job.mega
				? megaSource(share)
				: cloudflareSource(share);
			HttpsURLConnection connection = connect(source.url);
			try {
				int result = connection.getResponseCode();
				if (job.mega && result == 509)
					throw new IOException("MEGA ha alcanzado su límite temporal de transferencia.");
				if (result != 200) throw new IOException("No se pudo iniciar la transferencia.");
				// MEGA responses carry no usable audio type, so only the file name decides; for
				// Cloudflare the server's Content-Type is the fallback.
				String type = mimeType(job.name, job.mega ? null : connection.getContentType());
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, job.name);
				values.put(MediaStore.MediaColumns.MIME_TYPE, type);
				// The entry stays pending while bytes are written and is published by the update
				// below.
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
				if (uri == null) throw new IOException("No se pudo crear el archivo en Descargas.");
				try (
					InputStream input = connection.getInputStream();
					OutputStream output = getContentResolver().openOutputStream(uri)
				) {
					if (output == null) throw new IOException("No se pudo escribir en Descargas.");
					if (job.mega) {
						MegaTransfer.copy(input, output, source.size, source.fileKey, percent -> report(job, percent));
					} else {
						copyAudio(input, output, connection.getContentLengthLong(), job);
					}
				}
				values = new ContentValues();
				values.put(MediaStore.MediaColumns.IS_PENDING, 0);
				if (getContentResolver().update(uri, values, null, null) != 1)
					throw new IOException("No se pudo guardar el archivo.");
				// Progress 100 is the success marker: copyAudio caps itself at 99, and the finally
				// block treats any other value as failure.
				job.progress = 100;
				try {
					MainActivity.AudioDownloads.notifyDownloadComplete(this, uri, job.name, type);
				} catch (RuntimeException ignored) {
					// The file is already saved; a banner is not required to finish the transfer.
				}
				// Clearing uri keeps the finally block from deleting the published file.
				uri = null;
			} finally {
				connection.disconnect();
			}
		} catch (IOException error) {
			String detail = error.getMessage();
			// Timeouts and truncated streams get a connection message instead of their library
			// text.
			if (error instanceof SocketTimeoutException || error instanceof EOFException) {
				detail = "La conexión se interrumpió durante la descarga.";
			}
			message = detail != null ? detail : message;
		} catch (Exception error) {
			// Unexpected failures keep the generic message.
		} finally {
			// Drop the link so its temporary credentials do not outlive the transfer.
			job.link = null;
			if (uri != null) {
				try {
					getContentResolver().delete(uri, null, null);
				} catch (RuntimeException ignored) {
					// Retain the original download error.
				}
			}
			if (wakeLock.isHeld()) wakeLock.release();
			// The error is set before done, and both are volatile, so a poller that sees done=true
			// also sees the error.
			if (job.progress != 100) {
				job.error = message;
				notifyFailure(job);
			}
			stopForeground(STOP_FOREGROUND_REMOVE);
			job.done = true;
			stopSelf(startId);
		}
	}

	private static Source megaSource(URI share) throws Exception {
		String host = share.getHost();
		String path = share.getPath();
		String fragment = share.getFragment();
		if (!"https".equals(share.getScheme()) || host == null ||
			!host.matches("(?:www\\.)?mega\\.(?:nz|co\\.nz|io)"))
			throw new IOException("El enlace de MEGA no es válido.");
		String id;
		String key;
		// Accepts "/file/<8-char id>" with the key in the fragment, or "/" with a fragment
		// "!<id>!<key>". In the second form, characters 1–8 are the id and everything after index
		// 10 is the key.
		if (path != null && path.matches("/file/[A-Za-z0-9_-]{8}")) {
			id = path.substring(6);
			key = fragment;
		} else if ("/".equals(path) && fragment != null &&
			fragment.matches("![A-Za-z0-9_-]{8}![A-Za-z0-9_-]{43}")) {
			id = fragment.substring(1, 9);
			key = fragment.substring(10);
		} else {
			throw new IOException("El enlace de MEGA no corresponde a un archivo.");
		}
		if (key == null || !key.matches("[A-Za-z0-9_-]{43}"))
			throw new IOException("El enlace de MEGA está incompleto.");
		// 43 URL-safe Base64 characters decode to 32 bytes.
		byte[] fileKey = Base64.decode(key, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		JSONObject metadata = fetchMetadata(id);
		long size = metadata.getLong("s");
		if (size <= 0) throw new IOException("El archivo de MEGA no está disponible.");
		URI temporary = URI.create(metadata.getString("g"));
		String temporaryHost = temporary.getHost();
		// The server-supplied download host must also be an HTTPS MEGA host without user info,
		// query or fragment, because its address is used as given.
		if (!"https".equals(temporary.getScheme()) || temporaryHost == null ||
			!(temporaryHost.endsWith(".mega.co.nz") || temporaryHost.endsWith(".mega.nz") ||
				temporaryHost.endsWith(".mega.io")) ||
			temporary.getUserInfo() != null || temporary.getRawQuery() != null ||
			temporary.getRawFragment() != null)
			throw new IOException("MEGA ha devuelto un servidor de descarga no válido.");
		// Appends a byte range over the whole file, for example "/0-999" when size is 1000.
		return new Source(temporary + "/0-" + (size - 1), size, fileKey);
	}

	private static Source cloudflareSource(URI object) throws IOException {
		String host = object.getHost();
		if (!"https".equals(object.getScheme()) || host == null || object.getUserInfo() != null ||
			!(host.endsWith(".r2.cloudflarestorage.com") || host.endsWith(".r2.dev")))
			throw new IOException("El enlace de Cloudflare no es válido.");
		// Size -1 means unknown here; copyAudio relies on the response's Content-Length instead.
		return new Source(object.toString(), -1L, null);
	}

	/**
	 * "Song.MP3" yields "audio/mpeg". A name without a known extension and a type "audio/ogg;
	 * charset=x" yields "audio/ogg". With neither, it yields "application/octet-stream".
	 */
	private static String mimeType(String name, String contentType) {
		int extensionStart = name.lastIndexOf('.');
		if (extensionStart >= 0) {
			String extension = name.substring(extensionStart + 1).toLowerCase(Locale.ROOT);
			if (extension.equals("wav")) return "audio/x-wav";
			if (extension.equals("mp3")) return "audio/mpeg";
			String resolved = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if (resolved != null) return resolved;
		}
		return contentType != null ? contentType.split(";", 2)[0] : "application/octet-stream";
	}

	private void copyAudio(
		InputStream input, OutputStream output, long expectedLength, Job job
	) throws IOException {
		byte[] buffer = new byte[65_536];
		long transferred = 0;
		for (int read; (read = input.read(buffer)) != -1;) {
			output.write(buffer, 0, read);
			transferred += read;
			int progress = 0;
			if (expectedLength > 0) {
				// Capped at 99 so 100 is only reached after the file is published; 131,072 of
				// 200,000 bytes gives 65.
				progress = (int) Math.min(99, transferred * 100d / expectedLength);
			}
			report(job, progress);
		}
		// An empty body always fails. A body with a known length must match it exactly; with an
		// unknown length (-1) any non-empty body is accepted.
		if (transferred == 0 || expectedLength >= 0 && transferred != expectedLength)
			throw new IOException("La conexión se interrumpió durante la descarga.");
	}

	private void report(Job job, int progress) throws IOException {
		// Checked on every chunk so an interrupt from onTimeout stops the transfer promptly.
		if (Thread.currentThread().isInterrupted())
			throw new IOException("La descarga se interrumpió.");
		// Repeated percentages skip the notification update, keeping it to at most one per
		// percent.
		if (progress == job.progress) return;
		job.progress = progress;
		updateProgress(job);
	}

	private void notifyFailure(Job job) {
		try {
			NotificationManager manager = getSystemService(NotificationManager.class);
			if (!manager.areNotificationsEnabled()) return;
			Notification notification = new Notification.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.stat_sys_warning)
				.setContentTitle("No se pudo completar la descarga")
				.setContentText(job.name)
				.setVisibility(Notification.VISIBILITY_PRIVATE)
				.build();
			// The job id as tag gives this notice its own key, so
			// stopForeground(STOP_FOREGROUND_REMOVE) does not remove it along with the progress
			// notification.
			manager.notify(job.id, NOTIFICATION_ID, notification);
		} catch (RuntimeException ignored) {
			// The status returned to the WebView still reports the failure.
		}
	}

	private void updateProgress(Job job) {
		try {
			getSystemService(NotificationManager.class)
				.notify(NOTIFICATION_ID, progressNotification(job));
		} catch (RuntimeException ignored) {
			// Updating the notification is not required to continue the download.
		}
	}

	private static JSONObject fetchMetadata(String id) throws Exception {
		byte[] request = new JSONArray()
			.put(new JSONObject().put("a", "g").put("g", 1).put("ssl", 2).put("p", id))
			.toString().getBytes(StandardCharsets.UTF_8);
		HttpsURLConnection connection = connect("https://g.api.mega.co.nz/cs?id=" + System.currentTimeMillis());
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setFixedLengthStreamingMode(request.length);
			try (OutputStream output = connection.getOutputStream()) {
				output.write(request);
			}
			if (connection.getResponseCode() != 200)
				throw new IOException("No se pudo conectar con MEGA.");
			try (InputStream input = connection.getInputStream()) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				for (int read; (read = input.read(chunk)) != -1;) {
					buffer.write(chunk, 0, read);
					// Bodies beyond 64 KiB are rejected rather than buffered.
					if (buffer.size() > 65_536)
						throw new IOException("Respuesta de MEGA no válida.");
				}
				Object response = new JSONArray(buffer.toString("UTF-8")).get(0);
				// Any first element that is not an object is reported as an unavailable file.
				if (response instanceof JSONObject) return (JSONObject) response;
				throw new IOException("El archivo de MEGA no está disponible.");
			}
		} finally {
			connection.disconnect();
		}
	}

	private static HttpsURLConnection connect(String url) throws IOException {
		HttpsURLConnection connection =
			(HttpsURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the host checks in megaSource and cloudflareSource hold
		// for the server actually contacted.
		connection.setInstanceFollowRedirects(false);
		// Asking for an uncompressed body keeps the bytes read equal to the Content-Length that
		// copyAudio checks against.
		connection.setRequestProperty("Accept-Encoding", "identity");
		connection.setConnectTimeout(20_000);
		connection.setReadTimeout(35_000);
		return connection;
	}

	private static final class Job {
		final String id = UUID.randomUUID().toString();
		/**
		 * Not final because download clears it once parsed.
		 */
		String link;
		final String name;
		final boolean mega;
		/**
		 * Written by the worker thread and read by status on other threads, hence volatile.
		 */
		volatile int progress;
		volatile boolean done;
		volatile String error;

		Job(String link, String name, boolean mega) {
			this.link = link;
			this.name = name;
			this.mega = mega;
		}
	}

	/**
	 * fileKey is null and size is -1 for Cloudflare sources.
	 */
	private record Source(String url, long size, byte[] fileKey) {}
}
