/*
 * Extends the scanner library's CaptureActivity without changes, giving it a class in this
 * package.
 */
package com.norsaria.sjdc;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureAct extends CaptureActivity {
}
