/*
 * Turns a tap in the photo-source dialog into a capture request. Item 0 opens the OCR camera and
 * item 1 opens the gallery, and each hands the page's bridge callback to the matching WebFragment
 * field before launching. Every tap, including one outside both items, is then passed to the
 * analytics dialog tracker.
 */
package com.miririx.baodai.fragment;

import android.content.DialogInterface;
import android.content.Intent;

import com.miririx.baodai.activity.OcrCameraActivity;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * Holds no state of its own; everything it needs comes from the PickerPermissionCallback that
 * built the dialog.
 */
class PickerClickListener implements DialogInterface.OnClickListener {
    final PickerPermissionCallback permissionCallback;

    PickerClickListener(PickerPermissionCallback callback) {
        permissionCallback = callback;
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(DialogInterface dialog, int which) {
        // The camera result comes back to WebFragment.onActivityResult under 1003, which answers
        // through ocrCallback, so that field must be set before the activity starts.
        if (which == 0) {
            permissionCallback.fragment.ocrCallback = permissionCallback.bridgeCallback;
            Intent cameraIntent = new Intent(permissionCallback.fragment.getActivity(), OcrCameraActivity.class);
            cameraIntent.setAction(permissionCallback.action);
            permissionCallback.fragment.startActivityForResult(cameraIntent,
                    1003);
            dialog.dismiss();
        } else if (which == 1) {
            // Forcing type "5" makes processImage send the whole decoded, rotated picture under
            // "ocrimage". The pick returns under 2002, and a new-style OCR request is routed
            // through cropping first.
            permissionCallback.fragment.avatarType = "5";
            permissionCallback.fragment.avatarCallback = permissionCallback.bridgeCallback;
            WebFragment.openImagePicker(permissionCallback.fragment, 2002);
            dialog.dismiss();
        }
        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
    }
}
