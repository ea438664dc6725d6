package ru.velvatra.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private String session;
    private String accountId;
    private JSONObject supportPhotoPicker;
    private JSONObject actPhotoPicker;
    private Consumer<List<Uri>> workflowPhotos;
    private Consumer<Uri> workflowDocument;
    private RentalWorkflow activeRentalWorkflow;
    private MobileSupport activeSupport;
    private String restoredSupportState;
    private String restoredRentalScreens;
    private String pendingQrExportFile;
    private final LinkedHashMap<Uri, ListingUpload.Photo> listingPhotos =
            new LinkedHashMap<>();
    private List<Uri> pendingListingPhotoUris = new ArrayList<>();
    private String listingPhotoError;
    private boolean listingPhotoPreparing;
    private boolean listingForm;
    private LinearLayout listingPhotoControls;
    /**
     * Blocks on network I/O. It returns null without a cookie, on any non-200 status, on
     * IOException, or when the image cannot be decoded. A sampleSize of 4 decodes at a quarter of
     * the width and height.
     */
    private Bitmap loadSavedListingPhoto(
            String id, String cookie, int sampleSize
    ) {
        if (cookie == null) return null;
        HttpURLConnection connection = null;
        try {
            connection = mobileConnection(
                    "/api/listing-photos/" + Uri.encode(id)
            );
            connection.setRequestProperty("Cookie", cookie);
            if (connection.getResponseCode() != 200) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
    // Request code 42: listing photos, at most 12 per listing.
    private void pickListingPhoto() {
        int remaining = 12 - listingPhotoCount();
        if (remaining <= 0 || listingPhotoPreparing) return;
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                Intent picker =
                        new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*");
                int limit =
                        Math.min(remaining, MediaStore.getPickImagesMaxLimit());
                // The photo picker takes this extra only for values above 1. Without it, a single
                // image is picked.
                if (limit > 1) {
                    picker.putExtra(
                            MediaStore.EXTRA_PICK_IMAGES_MAX, limit
                    );
                }
                startActivityForResult(picker, 42);
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        pickListingPhotoFromFiles();
    }

    private void pickListingPhotoFromFiles() {
        int remaining = 12 - listingPhotoCount();
        if (remaining <= 0 || listingPhotoPreparing) return;
        // The persistable flag lets onActivityResult keep read access with
        // takePersistableUriPermission.
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, remaining > 1)
                .addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                );
        try {
            startActivityForResult(open, 42);
        } catch (ActivityNotFoundException e) {
            listingPhotoError = "Не удалось открыть выбор фото.";
            showListingPhotoControls();
        }
    }

    // Request codes: 42 listing photos, 43 workflow/act/support photos,
    // 44 workflow document, 46 storefront QR export.
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 46) {
            String fileName = pendingQrExportFile;
            pendingQrExportFile = null;
            // The pattern accepts only names that the save branch of exportStorefrontQr builds
            // from a random UUID (36 characters). Share file names never match, and the pending
            // name is cleared first, so each result uses it at most once.
            if (fileName == null
                    || !fileName.matches("save-[0-9a-f-]{36}\\.bin")) {
                return;
            }
            File source = new File(
                    new File(getCacheDir(), "storefront-qr"), fileName
            );
            if (result != RESULT_OK || data == null || data.getData() == null) {
                source.delete();
                return;
            }
            Uri destination = data.getData();
            // The copy runs on the single network thread. "wt" truncates whatever the destination
            // already held. The cache copy is deleted whether or not the copy succeeded.
            network.execute(() -> {
                boolean saved = false;
                try (
                        InputStream input = new FileInputStream(source);
                        OutputStream output =
                                getContentResolver().openOutputStream(destination, "wt")
                ) {
                    if (output == null) throw new IOException("No document output");
                    byte[] buffer = new byte[8192];
                    for (int read;
                         (read = input.read(buffer)) != -1;
                    ) {
                        output.write(buffer, 0, read);
                    }
                    saved = true;
                } catch (Exception ignored) {
                } finally {
                    source.delete();
                }
                boolean result2 = saved;
                // The toast is skipped if the activity was destroyed before the copy finished.
                runOnUiThread(() -> { if (!isDestroyed()) Toast.makeText(
                        this,
                        result2
                                ? "QR-код сохранён"
                                : "Не удалось сохранить QR-код. Попробуйте ещё раз.",
                        Toast.LENGTH_LONG
                ).show(); });
            });
            return;
        }
        if (request == 43) {
            // The generic callback is taken and cleared up front, so it fires at most once per
            // launch. A pending support or act pick takes precedence over it.
            Consumer<List<Uri>> callback = workflowPhotos;
            workflowPhotos = null;
            if (supportPhotoPicker != null) {
                if (result != RESULT_OK) {
                    supportPhotoPicker = null;
                    return;
                }
                ArrayList<Uri> uris = new ArrayList<>(photoUris(data));
                // Non-content URIs are dropped before counting, so a pick of only such URIs is
                // rejected as empty. Support allows 1 to 5 photos.
                uris.removeIf(uri -> !"content".equals(uri.getScheme()));
                if (uris.isEmpty() || uris.size() > 5) {
                    supportPhotoPicker = null;
                    Toast.makeText(
                            this,
                            "Выберите от 1 до 5 фотографий.",
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }
                // Access is retained using the result's own grant flags. The picker state is
                // cleared only after delivery succeeds.
                ActPhotoAccess.retain(
                        this, uris, data == null ? 0 : data.getFlags()
                );
                JSONArray files = new JSONArray();
                for (Uri uri : uris) {
                    if ("content".equals(uri.getScheme())) files.put(uri.toString());
                }
                try { supportPhotoPicker.put("files", files); }
                catch (Exception ignored) { }
                deliverSupportPhotos();
                return;
            }
            if (actPhotoPicker != null) {
                if (result != RESULT_OK) {
                    actPhotoPicker = null;
                    return;
                }
                ArrayList<Uri> uris = new ArrayList<>(photoUris(data));
                uris.removeIf(uri -> !"content".equals(uri.getScheme()));
                // Act photos allow 1 to 6.
                if (uris.isEmpty() || uris.size() > 6) {
                    actPhotoPicker = null;
                    Toast.makeText(
                            this,
                            "Выберите от 1 до 6 фотографий.",
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }
                ActPhotoAccess.retain(
                        this, uris, data == null ? 0 : data.getFlags()
                );
                JSONArray files = new JSONArray();
                for (Uri uri : uris) {
                    if ("content".equals(uri.getScheme())) files.put(uri.toString());
                }
                try { actPhotoPicker.put("files", files); }
                catch (Exception ignored) { }
                deliverActPhotos();
                return;
            }
            // Unlike support and act photos, this callback gets every picked URI, unfiltered and
            // uncounted.
            if (callback != null && result == RESULT_OK) {
                callback.accept(new ArrayList<>(photoUris(data)));
            }
            return;
        }
        if (request == 44) {
            Consumer<Uri> callback = workflowDocument;
            workflowDocument = null;
            if (callback != null && result == RESULT_OK
                    && data != null && data.getData() != null) {
                callback.accept(data.getData());
            }
            return;
        }
        if (request != 42 || !listingForm) return;
        if (result != RESULT_OK) return;
        LinkedHashSet<Uri> picked = photoUris(data);
        if (picked.isEmpty()) {
            listingPhotoError = "Источник не передал фото. Попробуйте выбрать другой снимок.";
            if (listingPhotoControls != null) showListingPhotoControls();
            return;
        }
        // New picks are added after the photos still being prepared. URIs already attached or
        // pending are skipped.
        ArrayList<Uri> selected = new ArrayList<>(pendingListingPhotoUris);
        String rejection = null;
        for (Uri uri : picked) {
            if (listingPhotos.containsKey(uri) || selected.contains(uri)) continue;
            // The cap of 12 counts attached, pending and newly selected photos. Picks made before
            // the cap is reached are kept.
            if (listingPhotoCount() + selected.size() >= 12) {
                rejection = "Можно прикрепить не больше 12 фото.";
                break;
            }
            try {
                getContentResolver().takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
            } catch (SecurityException ignored) { }
            selected.add(uri);
        }
        // Preparation starts only if something new was added. Otherwise the message is shown only
        // when no preparation is already updating the controls.
        if (selected.size() > pendingListingPhotoUris.size()) {
            prepareListingPhotos(selected, rejection);
            return;
        }
        if (!listingPhotoPreparing) {
            listingPhotoError = rejection == null
                    ? "Эти фото уже прикреплены."
                    : rejection;
            if (listingPhotoControls != null) showListingPhotoControls();
        }
    }

    void exportStorefrontQr(
            byte[] bytes, String fileName, String mime, boolean share
    ) throws Exception {
        // The limit is 2 * 1024 * 1024 = 2,097,152 bytes. Since && binds tighter than ||, the last
        // clause rejects any mime that is neither PNG nor SVG.
        if (bytes.length == 0 || bytes.length > 2 * 1024 * 1024
                || !fileName.matches("vprocat-[a-z0-9-]+-qr\\.(png|svg)")
                || !mime.equals("image/png") && !mime.equals("image/svg+xml")) {
            throw new IOException("Не удалось подготовить QR-код.");
        }
        File directory = new File(getCacheDir(), "storefront-qr");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Не удалось открыть папку QR-кодов.");
        }
        // Shared files keep their visible name. Saved files get a random name that request 46
        // later checks and deletes.
        String name = share ? fileName : "save-" + UUID.randomUUID() + ".bin";
        File file = new File(directory, name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        }
        if (share) {
            Uri exported = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".updates",
                    file
            );
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, exported)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Setting ClipData alongside EXTRA_STREAM lets the read grant reach the app chosen
            // through the chooser.
            send.setClipData(ClipData.newRawUri("QR-код ПВЗ", exported));
            startActivity(Intent.createChooser(
                    send, "Поделиться QR-кодом"
            ));
            return;
        }
        pendingQrExportFile = name;
        try {
            startActivityForResult(
                    new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType(mime)
                            .putExtra(Intent.EXTRA_TITLE, fileName),
                    46
            );
        } catch (Exception e) {
            // If the save dialog cannot open, the pending name and the cache file are dropped
            // before rethrowing, so nothing is left behind.
            pendingQrExportFile = null;
            file.delete();
            throw e;
        }
    }

    /**
     * ClipData items come first. getData is used only when ClipData yields nothing. Insertion
     * order and uniqueness are kept, and null data gives an empty set.
     */
    private LinkedHashSet<Uri> photoUris(Intent data) {
        LinkedHashSet<Uri> uris = new LinkedHashSet<>();
        if (data != null && data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                Uri uri = data.getClipData().getItemAt(i).getUri();
                if (uri != null) uris.add(uri);
            }
        }
        if (uris.isEmpty() && data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    /**
     * Records the order, stage and account so that only the same account receives the result.
     * Clearing the support pick keeps one pending photo pick at a time. A JSON failure launches
     * nothing.
     */
    void pickActPhotos(String orderId, String stageKey) {
        supportPhotoPicker = null;
        try {
            actPhotoPicker = new JSONObject()
                    .put("order", orderId)
                    .put("stage", stageKey)
                    .put("user", accountId);
            workflowPhotos = null;
            launchWorkflowPhotoPicker(true);
        } catch (Exception ignored) {
        }
    }

    void pickSupportPhotos(String draftId) {
        actPhotoPicker = null;
        try {
            supportPhotoPicker = new JSONObject()
                    .put("user", accountId)
                    .put("draftId", draftId);
            workflowPhotos = null;
            launchWorkflowPhotoPicker(true);
        } catch (Exception ignored) {
        }
    }

    void cancelSupportPhotoPick(String draftId) {
        // Only a matching draft cancels, so another draft cannot drop the current pick.
        if (supportPhotoPicker != null
                && Objects.equals(
                draftId, supportPhotoPicker.optString("draftId")
        )) {
            supportPhotoPicker = null;
        }
    }

    void deliverSupportPhotos() {
        // Waits while the session or account is missing, keeping the pick for a later call.
        if (supportPhotoPicker == null || supportPhotoPicker.optJSONArray("files") == null
                || session == null || accountId == null) return;
        // A pick made under another account is discarded, and its access is pruned.
        if (!accountId.equals(supportPhotoPicker.optString("user"))) {
            supportPhotoPicker = null;
            pruneActPhotoAccess();
            return;
        }
        List<Uri> uris = new ArrayList<>();
        JSONArray files = supportPhotoPicker.optJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            Uri uri = Uri.parse(files.optString(i));
            if ("content".equals(uri.getScheme()) && !uris.contains(uri)) {
                uris.add(uri);
            }
        }
        // If no support screen takes the photos, the pick stays pending for a retry.
        MobileSupport target = activeSupport;
        if (target == null
                || !target.acceptPhotos(
                supportPhotoPicker.optString("draftId"), uris
        )) {
            return;
        }
        supportPhotoPicker = null;
        pruneActPhotoAccess();
    }

    void deliverActPhotos() {
        if (actPhotoPicker == null || actPhotoPicker.optJSONArray("files") == null
                || session == null || accountId == null) return;
        if (!accountId.equals(actPhotoPicker.optString("user"))) {
            actPhotoPicker = null;
            pruneActPhotoAccess();
            return;
        }
        List<Uri> uris = new ArrayList<>();
        JSONArray files = actPhotoPicker.optJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            Uri uri = Uri.parse(files.optString(i));
            if ("content".equals(uri.getScheme()) && !uris.contains(uri)) {
                uris.add(uri);
            }
        }
        // If no workflow takes the photos, the act pick stays pending for a retry.
        RentalWorkflow target = activeRentalWorkflow;
        if (target == null || !target.acceptActPhotos(
                actPhotoPicker.optString("order"),
                actPhotoPicker.optString("stage"), uris
        )) {
            return;
        }
        actPhotoPicker = null;
        pruneActPhotoAccess();
    }

    /**
     * Collects every URI still in use and passes them to ActPhotoAccess.prune as protected. These
     * are: the rental draft's selected photos and the support draft's files (live state first,
     * else restored state), pending act and support picks, and all listing photos.
     */
    void pruneActPhotoAccess() {
        Set<String> protectedUris = new HashSet<>();
        try {
            JSONObject workflow = activeRentalWorkflow == null
                    ? null : activeRentalWorkflow.savedState();
            if (workflow == null && restoredRentalScreens != null) {
                JSONObject screens = new JSONObject(restoredRentalScreens);
                workflow = screens.optJSONObject("workflow");
            }
            JSONArray protectedAct = workflow != null
                    && workflow.optJSONObject("draft") != null
                    ? workflow.optJSONObject("draft")
                    .optJSONArray("selectedPhotos") : null;
            if (protectedAct != null) {
                for (int i = 0; i < protectedAct.length(); i++) {
                    protectedUris.add(protectedAct.optString(i));
                }
            }
            if (actPhotoPicker != null && actPhotoPicker.optJSONArray("files") != null) {
                JSONArray pending = actPhotoPicker.optJSONArray("files");
                for (int i = 0; i < pending.length(); i++) {
                    protectedUris.add(pending.optString(i));
                }
            }
        } catch (Exception ignored) { }
        // This runs in its own try, so a parse failure in the rental state cannot drop the support
        // URIs.
        try {
            JSONObject support = activeSupport == null
                    ? null : activeSupport.savedState();
            if (support == null && restoredSupportState != null) {
                support = new JSONObject(restoredSupportState);
            }
            JSONArray protectedEvidence = support != null
                    && support.optJSONObject("draft") != null
                    ? support.optJSONObject("draft")
                    .optJSONArray("files") : null;
            if (protectedEvidence != null) {
                for (int i = 0; i < protectedEvidence.length(); i++) {
                    protectedUris.add(protectedEvidence.optString(i));
                }
            }
            if (supportPhotoPicker != null
                    && supportPhotoPicker.optJSONArray("files") != null) {
                JSONArray pending = supportPhotoPicker.optJSONArray("files");
                for (int i = 0; i < pending.length(); i++) {
                    protectedUris.add(pending.optString(i));
                }
            }
        } catch (Exception ignored) { }
        // Listing URIs are added outside any try, so they are always protected.
        for (Uri uri : pendingListingPhotoUris) {
            protectedUris.add(uri.toString());
        }
        for (Uri uri : listingPhotos.keySet()) protectedUris.add(uri.toString());
        ActPhotoAccess.prune(this, protectedUris);
    }

    void pickWorkflowPhotos(
            boolean multiple,
            Consumer<List<Uri>> callback
    ) {
        // onActivityResult checks these pickers before the callback, so they must be cleared here.
        actPhotoPicker = null;
        supportPhotoPicker = null;
        workflowPhotos = callback;
        launchWorkflowPhotoPicker(multiple);
    }

    private void launchWorkflowPhotoPicker(boolean multiple) {
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
                .addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                );
        try {
            startActivityForResult(picker, 43);
        } catch (ActivityNotFoundException e) {
            workflowPhotos = null;
            actPhotoPicker = null;
            supportPhotoPicker = null;
            Toast.makeText(
                    this,
                    "Не удалось открыть фотографии.",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
}
