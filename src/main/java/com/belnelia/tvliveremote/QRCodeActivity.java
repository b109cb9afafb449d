/*
 * Shows the enlarged QR code screen. It inflates its layout, keeps two image views in
 * package-visible fields, and on each resume posts message 1 to a QRCodeHandler. That handler runs
 * on a background thread shared by all instances of this class.
 */
package com.belnelia.tvliveremote;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.ImageView;

public class QRCodeActivity extends Activity {

	ImageView qrCodeBig;
	ImageView codeLogoBig;

	Handler handler = new Handler();
	
	/**
	 * Started once in the static block, before any instance field builds its handler on this
	 * looper.
	 */
	private static HandlerThread workThread = new HandlerThread("work");
	static {
		workThread.start();
	}
	
	private Handler workHandler = new QRCodeHandler(this, workThread.getLooper());
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);

		qrCodeBig = (ImageView) findViewById(R.id.qr_code_big);
		codeLogoBig = (ImageView) findViewById(R.id.code_logo_big);

	}

	protected void onPause() {
		super.onPause();
		
		
	};

	protected void onResume() {
		super.onResume();
		
		workHandler.sendEmptyMessage(1);
	};

}
