package com.quavofen.nextenergy.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.quavofen.nextenergy.barcode.camera.GraphicOverlay;

/**
 * Tracker for a single detected barcode. It keeps the barcode's graphic in the overlay and
 * reports new barcodes to the hosting activity.
 */
public class BarcodeTracker extends Tracker<Barcode> {

    private BarcodeUpdateListener listener;
    private GraphicOverlay<BarcodeGraphic> overlay;
    private BarcodeGraphic graphic;

    /**
     * The context must be the hosting activity implementing BarcodeUpdateListener; any other
     * context throws at construction.
     */
    BarcodeTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, Context context) {
        this.overlay = overlay;
        this.graphic = graphic;

        if (context instanceof BarcodeTracker.BarcodeUpdateListener) {
            this.listener = (BarcodeUpdateListener) context;
        } else {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    /**
     * Start tracking the detected item instance within the item overlay.
     */
    @Override
    public void onNewItem(int id, Barcode item) {
        // Every newly tracked barcode is reported before any graphic is added; the listener
        // decides whether to accept it.
        graphic.setBarcodeId(id);
        listener.onBarcodeDetected(item);
    }

    /**
     * Update the position/characteristics of the item within the overlay.
     */
    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        // Added on each update and removed while missing, so the graphic returns once the barcode
        // is seen again.
        overlay.add(graphic);
        graphic.updateBarcode(item);
    }

    /**
     * Hide the graphic when the corresponding object was not detected.  This can happen for
     * intermediate frames temporarily, for example if the object was momentarily blocked from
     * view.
     */
    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
        overlay.remove(graphic);
    }

    /**
     * Called when the item is assumed to be gone for good. Remove the graphic annotation from
     * the overlay.
     */
    @Override
    public void onDone() {
        overlay.remove(graphic);
    }

    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }
}
