/*
 * Lets the user pick or photograph scratch-card images, reads PINs from them with on-device text
 * recognition, stores the accepted PINs as airtime cards, and starts a background load of the
 * waiting cards. Image decoding, OCR and database reads all run on one background worker thread,
 * and their results come back to the main thread through runOnUiThread. The card list refreshes
 * every 900 ms while the screen is resumed. A generation counter drops render results that are out
 * of date, and a fingerprint of id, status and update time skips rebuilds when nothing changed.
 * Loading needs the call and phone-state permissions; when they are missing, the request result
 * re-enters loadAll.
 */
package com.brilanor.app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brilanor.app.core.AirtimePinPolicy;
import com.brilanor.app.core.AppEvents;
import com.brilanor.app.core.PhoneNumbers;
import com.brilanor.app.core.SilentToast;
import com.brilanor.app.core.UssdLaunchPriorityWindow;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.AirtimeCard;
import com.brilanor.app.service.AirtimeLoadService;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Airtime Manager with a controlled OCR process.
 *
 * Scratch-card images are decoded one at a time, scanned in up to three OCR passes, and
 * released afterwards. The visible card list is rebuilt only when its fingerprint changes.
 */
public class AirtimeManagerActivity extends Activity {
    /**
     * Request codes that route results back into onActivityResult and onRequestPermissionsResult.
     */
    private static final int PICK_IMAGES = 201;
    private static final int TAKE_PHOTO = 202;
    private static final int PHONE_PERMISSION = 203;

    private AppDatabase db;
    /**
     * Copy-on-write because the UI thread appends images while runAdvancedScan reads the list on
     * the worker thread.
     */
    private final List<SelectedImage> selectedImages = new CopyOnWriteArrayList<>();
    /**
     * Destination mode: 1 loads to SIM 1, 2 loads to SIM 2, 3 loads to a typed customer number
     * through the SIM picked in the spinner.
     */
    private int mode = 1;
    private EditText destination;
    private Spinner anotherSim;
    private Button sim1Button;
    private Button sim2Button;
    private Button anotherButton;
    private LinearLayout anotherRow;
    private LinearLayout previews;
    private LinearLayout cards;
    private TextView extractionState;
    /**
     * MediaStore entry handed to the camera app as its output target; it is kept across recreation
     * through the saved instance state.
     */
    private Uri pendingCameraUri;
    /**
     * Set only while a permission request started by loadAll is open, so that an unrelated
     * permission result does not trigger a load.
     */
    private boolean loadAfterPermission;
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so scans and card-list reads run strictly one after another; a long scan
     * delays every queued render until it finishes.
     */
    private final ExecutorService cardWorker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BingwaAirtimeCards");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    /**
     * Bumped on every render request and on pause or destroy; a render result is applied only if
     * the counter still matches, so older or post-pause results are discarded.
     */
    private int cardRenderGeneration;
    /**
     * Empty means no list has been shown yet; callers clear it before a forced render after any
     * change they make.
     */
    private String lastCardFingerprint = "";
    /**
     * Runs a non-forced render and then re-posts itself 900 ms later, so the list polls the
     * database for as long as the activity stays resumed.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            renderCards(false);
            refreshHandler.postDelayed(this, 900);
        }
    };

    /**
     * Holds one chosen image: a content URI for picked or full-size camera images, or an in-memory
     * Bitmap when the camera only returned a thumbnail.
     */
    private static final class SelectedImage {
        final Uri uri;
        final Bitmap bitmap;
        final String label;

        SelectedImage(Uri uri, Bitmap bitmap, String label) {
            this.uri = uri;
            this.bitmap = bitmap;
            this.label = label;
        }
    }

    /**
     * Running tally for one candidate PIN across all passes and images: hits counts sightings,
     * originalHits counts those on unmodified images, and score sums the pass weights.
     */
    private static final class PinEvidence {
        int hits;
        int originalHits;
        int score;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Restores the camera target URI, because the activity can be recreated while the camera
        // app is in front.
        if (state != null) pendingCameraUri = state.getParcelable("pendingCameraUri");
        db = AppDatabase.get(this);
        build();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putParcelable("pendingCameraUri", pendingCameraUri);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the polling loop; the first run happens right away and then every 900 ms.
        refreshHandler.post(refresh);
    }

    @Override
    protected void onPause() {
        // Invalidates any render that is still on the worker, so results fetched before the pause
        // are not applied to a paused screen.
        cardRenderGeneration++;
        refreshHandler.removeCallbacks(refresh);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        cardRenderGeneration++;
        // Interrupts the worker, which ends a scan that is still waiting for USSD priority; later
        // renderCards calls return early once the executor is shut down.
        cardWorker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Builds the whole view tree in code, stores references to the views that later methods
     * update, and ends with a forced render to fill the card list.
     */
    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xfff5f7f6); Ui.keepAboveNavigationBar(root);
        root.addView(Ui.topBar(this, "Airtime manager"), new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), Ui.dp(this, 18));
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        Button sambaza = Ui.button(this, "Sambaza credit");
        sambaza.setOnClickListener(view -> startActivity(new Intent(this, SambazaActivity.class)));
        Ui.addMargin(sambaza, 0, 0, 0, 10);
        content.addView(sambaza, new LinearLayout.LayoutParams(-1, Ui.dp(this, 46)));

        content.addView(Ui.text(this, "Load scratch cards to", 12, true));
        LinearLayout options = Ui.row(this);
        sim1Button = Ui.secondaryButton(this, "SIM 1");
        sim2Button = Ui.secondaryButton(this, "SIM 2");
        anotherButton = Ui.secondaryButton(this, "Another no.");
        sim1Button.setOnClickListener(view -> setMode(1));
        sim2Button.setOnClickListener(view -> setMode(2));
        anotherButton.setOnClickListener(view -> setMode(3));
        options.addView(sim1Button, new LinearLayout.LayoutParams(0, Ui.dp(this, 42), 1));
        LinearLayout.LayoutParams sim2Params = new LinearLayout.LayoutParams(0, Ui.dp(this, 42), 1); sim2Params.setMargins(Ui.dp(this, 5), 0, 0, 0);
        options.addView(sim2Button, sim2Params);
        LinearLayout.LayoutParams anotherParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 42), 1.2f); anotherParams.setMargins(Ui.dp(this, 5), 0, 0, 0);
        options.addView(anotherButton, anotherParams);
        // Mode 1 is the default, so SIM 1 starts out marked as selected to match the mode field.
        content.addView(options); Ui.markSelected(sim1Button);

        anotherRow = Ui.row(this);
        destination = Ui.edit(this, "Customer number"); destination.setInputType(InputType.TYPE_CLASS_PHONE);
        anotherRow.addView(destination, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
        anotherSim = new Spinner(this); anotherSim.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"via SIM 1", "via SIM 2"}));
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(Ui.dp(this, 120), Ui.dp(this, 44)); spinnerParams.setMargins(Ui.dp(this, 5), 0, 0, 0);
        // The customer-number row stays hidden until mode 3 is chosen.
        anotherRow.addView(anotherSim, spinnerParams); anotherRow.setVisibility(View.GONE); content.addView(anotherRow);

        LinearLayout sources = Ui.row(this);
        Button upload = Ui.button(this, "Upload images"); upload.setOnClickListener(view -> openImages());
        Button camera = Ui.secondaryButton(this, "Camera"); camera.setOnClickListener(view -> openCamera());
        sources.addView(upload, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
        LinearLayout.LayoutParams cameraParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1); cameraParams.setMargins(Ui.dp(this, 6), 0, 0, 0);
        sources.addView(camera, cameraParams); Ui.addMargin(sources, 0, 8, 0, 0); content.addView(sources);

        HorizontalScrollView previewScroll = new HorizontalScrollView(this); previewScroll.setHorizontalScrollBarEnabled(false);
        previews = Ui.row(this); previews.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6)); previewScroll.addView(previews);
        content.addView(previewScroll, new LinearLayout.LayoutParams(-1, Ui.dp(this, 108)));
        extractionState = Ui.text(this, "Select any number of scratch-card images, then tap Extract.", 11, false); extractionState.setTextColor(0xff607067); content.addView(extractionState);
        Button extract = Ui.button(this, "Advanced scan cards"); extract.setOnClickListener(view -> extractImages());
        Ui.addMargin(extract, 0, 6, 0, 0); content.addView(extract, new LinearLayout.LayoutParams(-1, Ui.dp(this, 46)));

        LinearLayout actions = Ui.row(this);
        Button clear = Ui.dangerButton(this, "Clear all"); clear.setOnClickListener(view -> confirmClear());
        Button load = Ui.button(this, "Load all"); load.setOnClickListener(view -> loadAll());
        actions.addView(clear, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
        LinearLayout.LayoutParams loadParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1); loadParams.setMargins(Ui.dp(this, 6), 0, 0, 0);
        actions.addView(load, loadParams); Ui.addMargin(actions, 0, 10, 0, 6); content.addView(actions);
        cards = new LinearLayout(this); cards.setOrientation(LinearLayout.VERTICAL); content.addView(cards);
        renderCards(true);
    }

    /**
     * Shows the row for the chosen mode as selected and shows the number and SIM row only in mode
     * 3.
     */
    private void setMode(int newMode) {
        mode = newMode;
        Ui.markSelected(newMode == 1 ? sim1Button : newMode == 2 ? sim2Button : anotherButton);
        if (anotherRow != null) anotherRow.setVisibility(newMode == 3 ? View.VISIBLE : View.GONE);
    }

    private void openImages() {
        // ACTION_OPEN_DOCUMENT with multiple selection allowed, so the result can carry several
        // URIs in ClipData.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.setType("image/*"); intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); intent.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(intent, PICK_IMAGES);
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Stops early when no app handles the capture intent, so startActivityForResult is never
        // called without a handler.
        if (intent.resolveActivity(getPackageManager()) == null) { SilentToast.makeText(this, "No camera app is available", Toast.LENGTH_LONG).show(); return; }
        pendingCameraUri = createCameraUri();
        // If no MediaStore entry could be created, the intent has no output target, and the camera
        // returns only a thumbnail Bitmap in the "data" extra.
        if (pendingCameraUri != null) { intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri); intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        startActivityForResult(intent, TAKE_PHOTO);
    }

    /**
     * Inserts an empty JPEG entry into shared Pictures storage for the camera to write into. It
     * returns null on any failure, which makes openCamera fall back to a thumbnail.
     */
    private Uri createCameraUri() {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "bingwa_card_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // RELATIVE_PATH exists only from Android Q, so older versions use the default Pictures
            // location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/BrilaNor");
            return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Throwable error) { return null; }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_IMAGES && result == RESULT_OK && data != null) {
            // Keeps only the read and write grant bits from the result, which are the flags addUri
            // passes on when it persists access.
            int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                // Several selected images arrive in ClipData; a single one may arrive only in
                // getData, so both forms are handled.
                for (int index = 0; index < clipData.getItemCount(); index++) addUri(clipData.getItemAt(index).getUri(), flags);
            } else if (data.getData() != null) addUri(data.getData(), flags);
            renderPreviews();
        } else if (request == TAKE_PHOTO) {
            if (result == RESULT_OK) {
                // A full-size image written to pendingCameraUri is preferred; the thumbnail in the
                // extras is used only when no output URI was supplied.
                if (pendingCameraUri != null) selectedImages.add(new SelectedImage(pendingCameraUri, null, "Camera " + (selectedImages.size() + 1)));
                else if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) selectedImages.add(new SelectedImage(null, (Bitmap) data.getExtras().get("data"), "Camera " + (selectedImages.size() + 1)));
                renderPreviews();
            } else if (pendingCameraUri != null) {
                // On cancel or failure, the empty MediaStore entry created for the capture is
                // removed, so no blank image remains in the gallery.
                try { getContentResolver().delete(pendingCameraUri, null, null); } catch (Throwable ignored) {}
            }
            // Cleared after every camera result, so a later capture never reuses an earlier URI.
            pendingCameraUri = null;
        }
    }

    /**
     * Persists read access so the URI can still be opened later on the worker thread. Providers
     * that refuse persistable grants are ignored, and the image is still added.
     */
    private void addUri(Uri uri, int flags) {
        if (uri == null) return;
        try { getContentResolver().takePersistableUriPermission(uri, flags & Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Throwable ignored) {}
        // Labels number images from the current list size; with 2 images already selected, the new
        // one becomes "Image 3".
        selectedImages.add(new SelectedImage(uri, null, "Image " + (selectedImages.size() + 1)));
    }

    /**
     * Rebuilds every thumbnail from scratch, numbered from 1 in list order, and updates the status
     * line with the count.
     */
    private void renderPreviews() {
        previews.removeAllViews();
        for (int index = 0; index < selectedImages.size(); index++) {
            SelectedImage selected = selectedImages.get(index);
            LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL);
            ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Each image has either a URI or a Bitmap, so exactly one of the two is used as the
            // preview source.
            if (selected.uri != null) image.setImageURI(selected.uri); else image.setImageBitmap(selected.bitmap);
            item.addView(image, new LinearLayout.LayoutParams(Ui.dp(this, 82), Ui.dp(this, 76)));
            TextView label = Ui.text(this, String.valueOf(index + 1), 10, true); label.setGravity(Gravity.CENTER); item.addView(label, new LinearLayout.LayoutParams(Ui.dp(this, 82), Ui.dp(this, 22)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.dp(this, 82), Ui.dp(this, 100)); if (index > 0) params.setMargins(Ui.dp(this, 6), 0, 0, 0);
            previews.addView(item, params);
        }
        extractionState.setText(selectedImages.isEmpty() ? "Select any number of scratch-card images, then tap Extract." : selectedImages.size() + " image(s) ready to extract");
    }

    private void extractImages() {
        if (selectedImages.isEmpty()) { SilentToast.makeText(this, "Select or capture scratch-card images first", Toast.LENGTH_LONG).show(); return; }
        // The SIM is worked out here, on the UI thread, before the worker starts. In mode 3,
        // spinner position 1 maps to SIM 2 and anything else maps to SIM 1.
        int selectedSim = mode == 2 ? 2 : 1;
        final String selectedDestination;
        if (mode == 3) {
            // A normalized number that comes back empty is treated as invalid, and the scan does
            // not start.
            selectedDestination = PhoneNumbers.normalize(destination.getText().toString());
            if (selectedDestination.isEmpty()) { SilentToast.makeText(this, "Enter a valid customer number", Toast.LENGTH_LONG).show(); return; }
            selectedSim = anotherSim.getSelectedItemPosition() == 1 ? 2 : 1;
        } else selectedDestination = "";
        extractionState.setText(UssdLaunchPriorityWindow.isAnyLiveRuntime(this)
                ? "Customer USSD has priority. Advanced scan will start when it finishes\u2026"
                : "Advanced scan starting\u2026");
        final int scanSim = selectedSim;
        // Runs on the card worker and polls every 180 ms while UssdLaunchPriorityWindow reports a
        // live USSD runtime. An interrupt from shutdownNow ends the wait without scanning.
        cardWorker.execute(() -> {
            while (!Thread.currentThread().isInterrupted()
                    && UssdLaunchPriorityWindow.isAnyLiveRuntime(AirtimeManagerActivity.this)) {
                try {
                    Thread.sleep(180L);
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            runAdvancedScan(scanSim, selectedDestination);
        });
    }

    /**
     * Scans each image as decoded, then with 1.35x contrast (+7 brightness) and 1.7x contrast
     * (+14 brightness). If that fails, the original file is scanned directly. A PIN is kept only
     * when it was seen on an original pass, seen at least twice, or scored at least 5.
     */
    private void runAdvancedScan(int selectedSim, String selectedDestination) {
        // One recognizer serves all images and passes, and it is closed in the outer finally even
        // if a loop step throws.
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        Map<String, PinEvidence> evidence = new LinkedHashMap<>();
        int failed = 0;
        // Scans a snapshot of the list, so images added during the scan wait for the next run.
        List<SelectedImage> images = new ArrayList<>(selectedImages);
        try {
            for (int index = 0; index < images.size(); index++) {
                final int page = index + 1;
                runOnUiThread(() -> extractionState.setText("Advanced scan " + page + " of " + images.size() + "\u2026"));
                SelectedImage selected = images.get(index);
                Bitmap original = null; Bitmap contrast = null; Bitmap brightness = null;
                try {
                    // With a limit of 2600, a 6000-pixel photo is sampled by 4 to 1500 pixels; a
                    // 3000x2000 thumbnail Bitmap is scaled by 0.8667 to 2600x1733.
                    original = loadNormalizedBitmap(selected, 2600);
                    if (original == null) throw new IOException("Image could not be decoded");
                    // Only the unenhanced pass has weight 3 and counts as an original hit. The two
                    // grayscale passes have weight 2 and are not counted as original.
                    scanPass(recognizer, InputImage.fromBitmap(original, 0), evidence, 3, true);
                    contrast = enhanceForOcr(original, 1.35f, 7);
                    scanPass(recognizer, InputImage.fromBitmap(contrast, 0), evidence, 2, false);
                    brightness = enhanceForOcr(original, 1.7f, 14);
                    scanPass(recognizer, InputImage.fromBitmap(brightness, 0), evidence, 2, false);
                } catch (Throwable error) {
                    // Counted as a read error only when the direct file scan is unavailable or fails too.
                    try { if (selected.uri != null) scanPass(recognizer, InputImage.fromFilePath(this, selected.uri), evidence, 3, true); else failed++; } catch (Throwable fallbackError) { failed++; }
                } finally {
                    // Every bitmap made for this image is recycled before the next image is
                    // decoded, so at most three full-size copies exist at a time.
                    recycleIfOwned(contrast, selected);
                    recycleIfOwned(brightness, selected);
                    recycleIfOwned(original, selected);
                }
            }
        } finally {
            recognizer.close();
        }
        Set<String> accepted = new LinkedHashSet<>();
        int uncertain = 0;
        for (Map.Entry<String, PinEvidence> entry : evidence.entrySet()) {
            PinEvidence value = entry.getValue();
            // Example: a PIN read once on the 1.35x pass has hits 1, score 2 and no original hit,
            // so it is skipped as uncertain. The same PIN also read on the 1.7x pass has hits 2
            // and is accepted.
            boolean strong = value.originalHits > 0 || value.hits >= 2 || value.score >= 5;
            if (strong) accepted.add(entry.getKey()); else uncertain++;
        }
        int added = 0;
        // A return of -1 from addAirtimeCard counts as not added, so "added" can be lower than the
        // number of strong PINs.
        for (String pin : accepted) if (db.addAirtimeCard(pin, selectedSim, selectedDestination, "OCR advanced batch") != -1) added++;
        int strongCount = accepted.size();
        int failedCount = Math.max(0, failed);
        int addedCount = added;
        int uncertainCount = uncertain;
        runOnUiThread(() -> {
            // Skips updating the UI once the activity is finishing, since the scan can outlast the
            // screen.
            if (isFinishing()) return;
            StringBuilder message = new StringBuilder();
            message.append("High-confidence cards: ").append(strongCount)
                    .append(" \u2022 added: ").append(addedCount);
            if (uncertainCount > 0) message.append(" \u2022 ").append(uncertainCount).append(" uncertain candidate(s) skipped safely");
            if (failedCount > 0) message.append(" \u2022 ").append(failedCount).append(" image(s) had read errors");
            extractionState.setText(message.toString());
            // Resets the fingerprint so the forced render rebuilds the list with the new cards.
            lastCardFingerprint = "";
            renderCards(true);
        });
    }

    private void scanPass(TextRecognizer recognizer, InputImage input, Map<String, PinEvidence> evidence, int score, boolean original) throws Exception {
        // Blocks the worker for up to 15 seconds. A timeout or recognition error throws, which
        // sends the image to the fallback path in runAdvancedScan.
        Text result = Tasks.await(recognizer.process(input), 15, TimeUnit.SECONDS);
        collectPins(result, evidence, score, original);
    }

    /**
     * Counts strictly grouped PINs per OCR line, skipping lines that lie close to serial,
     * expiry, barcode or top-up-key text.
     */
    private static void collectPins(Text result, Map<String, PinEvidence> evidence, int score, boolean original) {
        // A null result adds no evidence and does not count as a failure.
        if (result == null) return;
        List<Text.Line> lines = new ArrayList<>();
        // All lines are gathered first, so the proximity check can compare each candidate against
        // every line on the image, not only those in its own block.
        for (Text.TextBlock block : result.getTextBlocks()) lines.addAll(block.getLines());
        for (Text.Line line : lines) {
            Set<String> pins = AirtimePinPolicy.extractStrictGroupedPins(line.getText());
            // The cheap PIN extraction runs first, so only lines that yield PINs pay for the
            // proximity scan over all other lines.
            if (pins.isEmpty() || isNearUnsafeMetadataLine(line, lines)) continue;
            for (String pin : pins) {
                PinEvidence value = evidence.get(pin);
                if (value == null) { value = new PinEvidence(); evidence.put(pin, value); }
                // Each weight counts at least 1. A PIN found on two lines in one pass gets two
                // hits from that pass.
                value.hits++; value.score += Math.max(1, score);
                if (original) value.originalHits++;
            }
        }
    }

    /**
     * Returns true when a line that mentions serial, expiry, barcode or top-up keys overlaps the
     * candidate horizontally and sits just above or just below it.
     */
    private static boolean isNearUnsafeMetadataLine(Text.Line candidate, List<Text.Line> lines) {
        Rect box = candidate == null ? null : candidate.getBoundingBox();
        if (box == null || lines == null) return false;
        for (Text.Line other : lines) {
            if (other == candidate) continue;
            String text = other.getText() == null ? "" : other.getText().trim().toLowerCase(Locale.ROOT);
            if (!text.contains("serial") && !text.contains("expiry") && !text.contains("expires")
                    && !text.contains("barcode") && !text.contains("top up keys") && !text.contains("top-up keys")) continue;
            Rect metadata = other.getBoundingBox();
            if (metadata == null) continue;
            int gapAbove = box.top - metadata.bottom;
            int gapBelow = metadata.top - box.bottom;
            int rowHeight = Math.max(1, metadata.height());
            // The room allowed below a metadata line is at least 100 pixels, or five of its
            // heights when it is taller. A 20-pixel-high label covers 100 pixels below itself.
            int upperLimit = Math.max(100, rowHeight * 5);
            int horizontalOverlap = Math.min(box.right, metadata.right) - Math.max(box.left, metadata.left);
            // Example: a 20-pixel label with bottom at 120, and a candidate starting at 160 that
            // overlaps it horizontally, gives gapAbove 40, inside -20 to 100, so the candidate is
            // rejected. A candidate above the label is rejected when it ends within 45 pixels of
            // it.
            if (horizontalOverlap > 0 && ((gapAbove >= -Math.max(2, metadata.height()) && gapAbove <= upperLimit)
                    || (gapBelow >= 0 && gapBelow <= Math.max(45, metadata.height() * 2)))) return true;
        }
        return false;
    }

    /** Decodes one bounded Bitmap so EXIF orientation and OCR always see the same pixel coordinates. */
    private Bitmap loadNormalizedBitmap(SelectedImage selected, int maximumEdge) throws IOException {
        Bitmap source = null;
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        // An in-memory Bitmap is copied, so recycling the working bitmap later leaves the stored
        // thumbnail usable for previews and later scans.
        if (selected.bitmap != null) source = selected.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        else if (selected.uri != null) {
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            try (InputStream stream = getContentResolver().openInputStream(selected.uri)) { BitmapFactory.decodeStream(stream, null, bounds); }
            int largestEdge = Math.max(bounds.outWidth, bounds.outHeight);
            // Halves until the longest edge fits the larger of 1200 and maximumEdge. Example: 6000
            // goes to 3000 and then 1500 with sample 4. If the bounds are unreadable, largestEdge
            // is 0 and the sample stays 1.
            int sample = 1; while (largestEdge > 0 && largestEdge / sample > Math.max(1200, maximumEdge)) sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = Math.max(1, sample);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try (InputStream stream = getContentResolver().openInputStream(selected.uri)) { source = BitmapFactory.decodeStream(stream, null, options); }
            // EXIF is read from a third stream because the decode streams are already used up. Any
            // failure leaves the orientation at normal.
            try (InputStream exifStream = getContentResolver().openInputStream(selected.uri)) { if (exifStream != null) orientation = new ExifInterface(exifStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); } catch (Throwable ignored) {}
        }
        if (source == null) return null;
        Bitmap oriented = rotateForExif(source, orientation);
        // The unrotated source is freed only when rotation produced a new bitmap; with no
        // rotation, both names refer to the same object.
        if (oriented != source) source.recycle();
        int width = oriented.getWidth(), height = oriented.getHeight(); int edge = Math.max(width, height);
        // Sampling only reduces size by powers of two, so this exact scale brings the longest edge
        // down to maximumEdge when it is still larger.
        if (edge > maximumEdge && edge > 0) {
            float scale = maximumEdge / (float) edge;
            Bitmap scaled = Bitmap.createScaledBitmap(oriented, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
            if (scaled != oriented) oriented.recycle(); oriented = scaled;
        }
        return oriented;
    }

    private static Bitmap rotateForExif(Bitmap source, int orientation) {
        // Only the three pure rotation tags are applied; every other EXIF value, including
        // mirrored ones, leaves the pixels as decoded.
        float degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) return source;
        Matrix matrix = new Matrix(); matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Builds a new grayscale bitmap using luma weights, then stretches it around mid-gray 128 and
     * adds brightness, clamping to 0 to 255. Gray 100 at 1.35x +7 gives 97; gray 200 at 1.7x +14
     * gives 264, clamped to 255.
     */
    private static Bitmap enhanceForOcr(Bitmap source, float contrast, int brightness) {
        int width = source.getWidth(), height = source.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height]; source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int index = 0; index < pixels.length; index++) {
            int color = pixels[index];
            int gray = Math.round(Color.red(color) * .299f + Color.green(color) * .587f + Color.blue(color) * .114f);
            int value = Math.max(0, Math.min(255, Math.round((gray - 128) * contrast + 128 + brightness)));
            pixels[index] = Color.rgb(value, value, value);
        }
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    private static void recycleIfOwned(Bitmap candidate, SelectedImage selected) {
        // Frees any bitmap that is not yet recycled. The bitmaps passed in are all working copies
        // made by loadNormalizedBitmap or enhanceForOcr.
        if (candidate != null && !candidate.isRecycled()) candidate.recycle();
    }

    private void loadAll() {
        List<AirtimeCard> all = db.listAirtimeCards();
        boolean hasPending = false;
        // Only PENDING or QUEUED cards count as waiting; with none, no permission is requested and
        // the service is not started.
        for (AirtimeCard card : all) if ("PENDING".equals(card.status) || "QUEUED".equals(card.status)) { hasPending = true; break; }
        if (!hasPending) { SilentToast.makeText(this, "There are no cards waiting to load", Toast.LENGTH_LONG).show(); return; }
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // Queues the waiting cards before starting the service, so the service finds them
            // already queued, and the forced render shows the new states at once.
            db.queuePendingAirtimeCards();
            lastCardFingerprint = "";
            renderCards(true);
            AppEvents.notifyChanged(this);
            AirtimeLoadService.start(this);
            SilentToast.makeText(this, "Cards are loading one by one; submitted cards stay Pending until Safaricom confirms", Toast.LENGTH_LONG).show();
            return;
        }
        loadAfterPermission = true;
        requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE}, PHONE_PERMISSION);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Acts only on this code's own request that loadAll started. The flag is cleared first, so
        // a repeated result cannot start two loads.
        if (request == PHONE_PERMISSION && loadAfterPermission) {
            loadAfterPermission = false; boolean granted = true;
            for (int result : results) if (result != PackageManager.PERMISSION_GRANTED) granted = false;
            // On grant, loadAll runs again from the start and re-checks both permissions and the
            // pending cards itself.
            if (granted) loadAll(); else SilentToast.makeText(this, "Phone permissions are required to load airtime", Toast.LENGTH_LONG).show();
        }
    }

    private void renderCards(boolean force) {
        // After onDestroy the executor rejects new tasks, so render requests stop here instead.
        if (cardWorker.isShutdown()) return;
        final int generation = ++cardRenderGeneration;
        cardWorker.execute(() -> {
            // The database read and the fingerprint build happen off the main thread; only the
            // view rebuild runs on the UI thread.
            List<AirtimeCard> snapshot = db.listAirtimeCards();
            StringBuilder fingerprintBuilder = new StringBuilder();
            for (AirtimeCard card : snapshot) {
                // The fingerprint joins id, status and updatedAt for each card, so any insert,
                // delete, reorder or status change alters it.
                fingerprintBuilder.append(card.id).append(':').append(card.status)
                        .append(':').append(card.updatedAt).append('|');
            }
            String snapshotFingerprint = fingerprintBuilder.toString();
            runOnUiThread(() -> {
                if (generation == cardRenderGeneration && !isFinishing()) {
                    applyCards(snapshot, snapshotFingerprint, force);
                }
            });
        });
    }

    private void applyCards(List<AirtimeCard> snapshot, String snapshotFingerprint, boolean force) {
        // A non-forced render with an unchanged fingerprint leaves the current views in place,
        // which keeps the 900 ms poll from rebuilding the list each time.
        if (!force && snapshotFingerprint.equals(lastCardFingerprint)) return;
        lastCardFingerprint = snapshotFingerprint;
        cards.removeAllViews();
        if (snapshot.isEmpty()) {
            TextView empty = Ui.text(this, "No extracted scratch cards yet.", 12, false);
            empty.setTextColor(0xff607067);
            cards.addView(empty);
            return;
        }
        for (int index = 0; index < snapshot.size(); index++) {
            cards.addView(cardRow(index + 1, snapshot.get(index)));
        }
    }

    /**
     * Builds one row showing the PIN and status badge, the SIM and destination with the last
     * response, and the action buttons.
     */
    private View cardRow(int number, AirtimeCard card) {
        LinearLayout row = Ui.card(this); LinearLayout top = Ui.row(this);
        top.addView(Ui.text(this, number + ".  " + card.pin, 12, true), new LinearLayout.LayoutParams(0, Ui.dp(this, 34), 1));
        TextView status = Ui.text(this, statusLabel(card.status), 10, true); status.setGravity(Gravity.CENTER); status.setTextColor(statusColor(card.status)); status.setBackground(Ui.round(statusBackground(card.status), Ui.dp(this, 40)));
        top.addView(status, new LinearLayout.LayoutParams(Ui.dp(this, 80), Ui.dp(this, 28)));
        row.addView(top);
        TextView details = Ui.text(this, "SIM " + card.simSlot + (card.destinationNumber.isEmpty() ? "" : " \u2192 " + card.destinationNumber) + " \u2022 " + card.response, 10, false);
        details.setTextColor(0xff607067); row.addView(details);
        LinearLayout actions = Ui.row(this);
        // Retry is offered only for cards that finished as FAILED, USED or INVALID. The service
        // starts only if the database accepts the retry, but the list is re-rendered either way.
        if ("FAILED".equals(card.status) || "USED".equals(card.status) || "INVALID".equals(card.status)) {
            Button retry = Ui.secondaryButton(this, "Retry");
            retry.setOnClickListener(view -> { if (db.retryAirtimeCard(card.id)) { AirtimeLoadService.start(this); AppEvents.notifyChanged(this); } lastCardFingerprint = ""; renderCards(true); });
            actions.addView(retry, new LinearLayout.LayoutParams(0, Ui.dp(this, 34), 1));
        }
        Button copy = Ui.secondaryButton(this, "Copy"); copy.setOnClickListener(view -> copy(card.pin));
        // The Copy button gets a left margin only when a Retry button sits before it.
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 34), 1); if (actions.getChildCount() > 0) copyParams.setMargins(Ui.dp(this, 5), 0, 0, 0);
        actions.addView(copy, copyParams);
        // Delete is disabled while a card is queued, loading or waiting for confirmation, so the
        // service's card is not removed from under it.
        Button delete = Ui.dangerButton(this, "Delete"); delete.setEnabled(!"QUEUED".equals(card.status) && !"LOADING".equals(card.status) && !"WAITING_CONFIRMATION".equals(card.status));
        delete.setOnClickListener(view -> { db.deleteAirtimeCard(card.id); lastCardFingerprint = ""; renderCards(true); });
        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 34), 1); deleteParams.setMargins(Ui.dp(this, 5), 0, 0, 0);
        actions.addView(delete, deleteParams); Ui.addMargin(actions, 0, 5, 0, 0); row.addView(actions);
        Ui.addMargin(row, 0, 0, 0, 6); return row;
    }

    private void confirmClear() {
        new AlertDialog.Builder(this).setTitle("Clear all scratch cards?").setMessage("This removes every pending and completed card from Airtime Manager.")
                .setNegativeButton("Cancel", null).setPositiveButton("Clear all", (dialog, which) -> {
                    // Stops the loading service before clearing, so it does not keep working on
                    // cards that are being deleted.
                    stopService(new Intent(this, AirtimeLoadService.class));
                    db.clearAirtimeCards();
                    lastCardFingerprint = "";
                    renderCards(true);
                }).show();
    }

    private void copy(String pin) {
        ClipboardManager manager = getSystemService(ClipboardManager.class); if (manager != null) manager.setPrimaryClip(ClipData.newPlainText("Scratch card", pin));
        SilentToast.makeText(this, "Card copied", Toast.LENGTH_SHORT).show();
    }

    /**
     * PENDING shows as "Load", because it is not yet submitted, while WAITING_CONFIRMATION shows
     * as "Pending". Unknown statuses also show as "Load".
     */
    private static String statusLabel(String status) {
        if ("SUCCESS".equals(status)) return "Success";
        if ("PENDING".equals(status)) return "Load";
        if ("QUEUED".equals(status) || "LOADING".equals(status)) return "Loading";
        if ("WAITING_CONFIRMATION".equals(status)) return "Pending";
        if ("USED".equals(status)) return "Used";
        if ("INVALID".equals(status)) return "Invalid";
        if ("FAILED".equals(status)) return "Failed";
        return "Load";
    }

    /**
     * Three color groups: SUCCESS and PENDING share one, the in-progress states share the second,
     * and every other status, including unknown ones, gets the third. statusBackground uses the
     * same grouping.
     */
    private static int statusColor(String status) {
        if ("SUCCESS".equals(status) || "PENDING".equals(status)) return 0xff0b6b3a;
        if ("QUEUED".equals(status) || "LOADING".equals(status) || "WAITING_CONFIRMATION".equals(status)) return 0xff8a5a00;
        return 0xffb3261e;
    }

    private static int statusBackground(String status) {
        if ("SUCCESS".equals(status) || "PENDING".equals(status)) return 0xffd9f3e4;
        if ("QUEUED".equals(status) || "LOADING".equals(status) || "WAITING_CONFIRMATION".equals(status)) return 0xffffe8a3;
        return 0xffffdad6;
    }
}
