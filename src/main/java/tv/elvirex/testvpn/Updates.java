/*
 * Checks a release feed for a newer build of this app, downloads it as base64 chunks, verifies it
 * and hands it to the system installer. check() fetches release metadata on a single background
 * worker, compares its code with the installed versionCode and shows a dialog whose confirm button
 * calls download(). download() writes chunks from downloadChunks and fetchChunk into a temp file,
 * renames it, validates it, stores it in ready and calls install(). UI changes go through ui(),
 * which drops them after close() or while the activity is finishing. If install permission is
 * missing, install() opens settings, and afterPermission() retries with the stored file.
 */
package tv.elvirex.testvpn;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

final class Updates {
    /**
     * Request code passed to startActivityForResult when opening the unknown-sources settings
     * screen.
     */
    static final int PERMISSION = 41;

    private static final String FEED_URL = Feed.DEFAULT_SOURCE;

    private static final int CHUNK_BYTES = 1_048_576;
    /**
     * Upper bound of 512 MiB on the advertised release size; check() rejects anything larger.
     */
    private static final long MAX_APK_BYTES = 512L * 1_048_576L;

    private static final int PARALLEL_CHUNKS = 4;

    private final Main app;
    private final Button button;
    /**
     * A single thread, so a check and a download run one at a time in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Validated APK waiting to be installed; it is set and read only inside UI-thread code.
     */
    private File ready;
    /**
     * Volatile because close() sets it on the UI thread while the download loop polls it on the
     * worker.
     */
    private volatile boolean closed;

    Updates(Main app, Button button) {
        this.app = app;
        this.button = button;
    }

    /**
     * shutdownNow interrupts the running task; callbacks already posted become no-ops because ui()
     * checks closed.
     */
    void close() {
        closed = true;
        worker.shutdownNow();
    }

    /**
     * closed is checked when the action runs, not when it is posted, so late results after close()
     * are dropped.
     */
    private void ui(Runnable action) {
        app.runOnUiThread(() -> {
            if (!closed && !app.isFinishing()) action.run();
        });
    }

    private void idle() {
        button.setEnabled(true);
        button.setText("Проверить обновления");
    }

    private void note(String message) {
        new AlertDialog.Builder(app).setMessage(message).setPositiveButton("OK", null).show();
    }

    private JSONObject request(JSONObject body) throws Exception {
        return Feed.request(FEED_URL, body);
    }

    void check() {
        button.setEnabled(false);
        button.setText("Проверяем версию…");
        worker.execute(() -> {
            try {
                JSONObject info = request(new JSONObject().put("action", "release"));
                int code = info.getInt("code");
                String name = info.getString("name");
                long size = info.getLong("size");
                // The name must be dotted digits such as "2.10.3"; a bare "2" fails, as do a
                // missing id, a zero stamp or an oversized file.
                if (code <= 0 || !name.matches("[0-9]+(?:\\.[0-9]+)+")
                        || size <= 0 || size > MAX_APK_BYTES
                        || info.getString("id").isEmpty() || info.getLong("stamp") <= 0) {
                    throw new ClientError.Failure(ClientError.Code.RESPONSE_FORMAT);
                }
                int current = app.getPackageManager()
                        .getPackageInfo(app.getPackageName(), 0).versionCode;
                ui(() -> {
                    idle();
                    if (code <= current) {
                        note("Установлена актуальная версия");
                        return;
                    }
                    // The size is rounded up to whole MiB: 1_500_000 bytes gives (1_500_000 +
                    // 1_048_575) / 1_048_576 = 2, shown as "2 МБ".
                    new AlertDialog.Builder(app)
                            .setTitle("Elvirex " + name)
                            .setMessage("Размер обновления: "
                                    + ((size + CHUNK_BYTES - 1) / CHUNK_BYTES) + " МБ")
                            .setNegativeButton("Позже", null)
                            .setPositiveButton("Скачать и обновить", (dialog, which) ->
                                    download(info))
                            .show();
                });
            } catch (Exception error) {
                ClientError.Code failure = ClientError.code(error,
                        ClientError.Code.RESPONSE_FORMAT);
                ui(() -> {
                    idle();
                    note(ClientError.Operation.CHECK_UPDATE.message(failure));
                });
            }
        });
    }

    private void download(JSONObject info) {
        button.setEnabled(false);
        button.setText("Загрузка · 0%");
        worker.execute(() -> {
            // Tracks the file to delete on failure: first the .part temp file, then the renamed
            // APK.
            File file = null;
            ClientError.Operation operation = ClientError.Operation.DOWNLOAD_UPDATE;
            try {
                int code = info.getInt("code");
                long size = info.getLong("size");
                // The partial download lives under a temp name in the cache dir, so only a
                // complete file ever gets the release name.
                file = File.createTempFile("download-", ".part", app.getCacheDir());
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    downloadChunks(stream, info.getString("id"), info.getLong("stamp"), size);
                }
                // The final name embeds the feed code, for example release-57.apk.
                File updateFile = new File(app.getCacheDir(), "release-" + code + ".apk");
                if (!file.renameTo(updateFile)) {
                    throw new ClientError.Failure(ClientError.Code.STORAGE);
                }
                file = updateFile;
                // From here on, failures are reported as install errors rather than download
                // errors.
                operation = ClientError.Operation.INSTALL_UPDATE;
                validateApk(updateFile, code);
                ui(() -> {
                    idle();
                    ready = updateFile;
                    install();
                });
            } catch (Exception error) {
                if (file != null) file.delete();
                // The second argument changes with the stage: STORAGE while downloading,
                // APK_UNREADABLE once validation has begun.
                ClientError.Code failure = ClientError.code(error,
                        operation == ClientError.Operation.DOWNLOAD_UPDATE
                                ? ClientError.Code.STORAGE : ClientError.Code.APK_UNREADABLE);
                String message = operation.message(failure);
                ui(() -> {
                    idle();
                    note(message);
                });
            }
        });
    }

    /**
     * Rejects an unparsable archive, a different package name, a version code other than the
     * feed's, a version that is not newer than the installed one, or a signer set that differs
     * from the installed one. An installed package with no signatures is also rejected.
     */
    private void validateApk(File file, int expectedCode) throws Exception {
        PackageManager manager = app.getPackageManager();
        PackageInfo downloaded = manager.getPackageArchiveInfo(file.getPath(),
                PackageManager.GET_SIGNATURES);
        if (downloaded == null) throw new ClientError.Failure(ClientError.Code.APK_UNREADABLE);
        PackageInfo installed = manager.getPackageInfo(app.getPackageName(),
                PackageManager.GET_SIGNATURES);
        if (!app.getPackageName().equals(downloaded.packageName)
                || downloaded.versionCode != expectedCode
                || expectedCode <= installed.versionCode) {
            throw new ClientError.Failure(ClientError.Code.APK_PACKAGE);
        }
        if (installed.signatures == null || installed.signatures.length == 0
                || !Arrays.equals(downloaded.signatures, installed.signatures)) {
            throw new ClientError.Failure(ClientError.Code.APK_SIGNATURE);
        }
    }

    // Keeps up to PARALLEL_CHUNKS requests in flight and writes the results in order.
    private void downloadChunks(OutputStream output, String id, long stamp, long size)
            throws Exception {
        // The pool is created for each download and shut down in finally, so pending fetches are
        // interrupted when a chunk fails or the loop exits.
        ExecutorService transfer = Executors.newFixedThreadPool(PARALLEL_CHUNKS);
        ArrayDeque<Future<byte[]>> inFlight = new ArrayDeque<>(PARALLEL_CHUNKS);
        long nextOffset = 0;
        long received = 0;
        try {
            while (received < size) {
                if (closed) throw new InterruptedIOException();
                // Refills the queue up to four requests. For size 2_621_440, offsets 0, 1_048_576
                // and 2_097_152 are submitted; then nextOffset reaches 3_145_728 and stops the
                // loop.
                while (inFlight.size() < PARALLEL_CHUNKS && nextOffset < size) {
                    long offset = nextOffset;
                    inFlight.addLast(transfer.submit(() -> fetchChunk(id, stamp, offset, size)));
                    nextOffset += CHUNK_BYTES;
                }
                // Waiting on the oldest future keeps the file in offset order even when later
                // chunks finish first. A failed fetch surfaces here wrapped in ExecutionException.
                byte[] data = inFlight.removeFirst().get();
                output.write(data);
                received += data.length;
                // For example, 1_048_576 received of 2_621_440 gives 40.
                int percent = (int) (received * 100 / size);
                ui(() -> button.setText("Загрузка · " + percent + "%"));
            }
        } finally {
            transfer.shutdownNow();
        }
    }

    /**
     * The server must echo the requested offset and return exactly CHUNK_BYTES, or size - offset
     * for the last chunk. For example, offset 2_097_152 of 2_621_440 must yield 524_288 bytes.
     */
    private byte[] fetchChunk(String id, long stamp, long offset, long size)
            throws Exception {
        JSONObject chunk = request(new JSONObject()
                .put("action", "chunk")
                .put("id", id)
                .put("stamp", stamp)
                .put("offset", offset));
        // Malformed base64 raises IllegalArgumentException and missing fields raise JSONException;
        // both become PART_INVALID. Errors from the request itself propagate unchanged.
        try {
            byte[] data = Base64.decode(chunk.getString("data"), Base64.DEFAULT);
            if (chunk.getLong("offset") != offset
                    || data.length != Math.min(CHUNK_BYTES, size - offset)) {
                throw new ClientError.Failure(ClientError.Code.PART_INVALID);
            }
            return data;
        } catch (IllegalArgumentException | JSONException bad) {
            throw new ClientError.Failure(ClientError.Code.PART_INVALID);
        }
    }

    private void install() {
        // A RuntimeException, such as no activity handling the intent, is reported as an installer
        // error.
        try {
            // Without permission this opens the settings screen and returns; ready stays set so
            // afterPermission() can retry.
            if (!app.getPackageManager().canRequestPackageInstalls()) {
                app.startActivityForResult(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + app.getPackageName())), PERMISSION);
                return;
            }
            // The read-permission flag lets the installer open the URI for the cached APK.
            app.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(UpdateFile.uri(ready), UpdateFile.MIME)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (RuntimeException error) {
            note(ClientError.Operation.INSTALL_UPDATE
                    .message(ClientError.Code.INSTALLER));
        }
    }

    /**
     * If no file is ready, this reports APK_UNREADABLE. If the user returned without granting
     * permission, it reports INSTALL_PERMISSION.
     */
    void afterPermission() {
        if (ready != null && app.getPackageManager().canRequestPackageInstalls()) install();
        else note(ClientError.Operation.INSTALL_UPDATE.message(
                ready == null ? ClientError.Code.APK_UNREADABLE
                        : ClientError.Code.INSTALL_PERMISSION));
    }
}
