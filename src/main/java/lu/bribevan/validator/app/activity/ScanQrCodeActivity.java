/*
 * Reads the SSN extra, asks for camera permission when the scan button is tapped, then scans a QR
 * code and sends it with the SSN to AccountService.validateQrCode on the shared process queue. The
 * activation process returned on success is serialized to JSON and passed to ScanIdCardActivity. A
 * broadcast receiver, registered from onCreate to onDestroy, feeds a code taken from an extra into
 * the same processScannedData path. The camera stops when loading begins or the activity pauses,
 * and the scan button reappears when loading ends, so a failed attempt can be retried.
 */
package lu.bribevan.validator.app.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import lu.bribevan.validator.R;
import lu.bribevan.validator.lang.util.CollectionsUtil;
import lu.bribevan.validator.lang.util.ObjectUser;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.runtime.ProcessQueue;
import lu.bribevan.validator.service.account.AccountService;
import lu.bribevan.validator.view.AutoView;

public final class ScanQrCodeActivity extends CNSActivity
{

    public final static String EXTRA_SSN = ScanQrCodeActivity.class.getName() + ".EXTRA_SSN";

    private final static String EXTRA_MOCK_QR = ScanQrCodeActivity.class.getName() + ".EXTRA_MOCK_QR";

    private final static String ACTION_MOCK_CODE = ScanQrCodeActivity.class.getName() + ".ACTION_MOCK_CODE";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // The SSN is required; it is displayed and also sent with every code.
        this.ssn = getRequiredExtra(this.getIntent(), EXTRA_SSN);
        this.your_matricule.setText(String.format(Locale.US, this.getString(R.string.your_matricule_), this.ssn));

        // The mock code comes from a debugging tool outside the app, so the receiver is exported.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            this.registerReceiver(this.mockCodeReceiver, new IntentFilter(ACTION_MOCK_CODE), Context.RECEIVER_EXPORTED);
        }
        else
        {
            this.registerReceiver(this.mockCodeReceiver, new IntentFilter(ACTION_MOCK_CODE));
        }
        // Registered during onCreate, as androidx requires for result launchers.
        this.permissionRequestLauncher = this.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::onPermissionResult
        );
        // Asking on every tap means a permission that is already granted leads straight to the
        // scanner through onPermissionResult.
        this.scan_button.setOnClickListener(view ->
        {

                this.permissionRequestLauncher.launch(new String[]{Manifest.permission.CAMERA});

        });

    }

    /**
     * A result map without a camera entry is ignored. A denial shows an error whose callback opens
     * the app settings.
     */
    void onPermissionResult(Map<String,Boolean> results)
    {

        Boolean granted = results.get(Manifest.permission.CAMERA);
        if(granted != null)
        {

            if(!granted)
            {

                this.showErrorMessage(this.getString(R.string.camera_required_message), z -> this.openAppSettings());

            }
            else
            {

                this.presentScanner();

            }

        }

    }

    void presentScanner()
    {


        // Decoding is limited to QR codes with TRY_HARDER enabled, and the back camera refocuses
        // every 1000 ms.
        this.camera_view.setQRDecodingEnabled(true);
        this.camera_view.setDecodeHints(
                CollectionsUtil.map(
                        CollectionsUtil.entry(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE)),
                        CollectionsUtil.entry(DecodeHintType.TRY_HARDER, true)
                )
        );
        this.camera_view.setAutofocusInterval(1000L);
        this.camera_view.setBackCamera();
        this.camera_view.setOnQRCodeReadListener((s, resultPoints) ->
        {
            // The camera stops before the request is queued, so no more frames are read while the
            // code is being validated.
            this.camera_view.stopCamera();
            this.processScannedData(s);
        });
        // The button and the preview swap places; onPause and onEndLoad bring the button back.
        this.scan_button.setVisibility(View.INVISIBLE);
        this.camera_view.setVisibility(View.VISIBLE);
        this.camera_view.startCamera();

    }

    void processScannedData(String qrCode)
    {

        this.beginLoad();
        ProcessQueue.sharedQueue()
                .enqueue(
                        this.getUuid(),
                        () -> AccountService.getInstance()
                                .validateQrCode(this.ssn, qrCode)
                )
                .consume(activationProcess ->
                {
                    this.endLoad();
                    // The extra carries the JSON string that ScanIdCardActivity parses. This
                    // activity is not finished, so it stays in the stack beneath that screen.
                    this.startActivity(new Intent(this, ScanIdCardActivity.class)
                            .putExtra(ScanIdCardActivity.EXTRA_ACTIVATION_PROCESS, activationProcess.toJsonObject()
                                    .toString()));

                })
                .handle(e ->
                {

                    this.endLoad();
                    CNSLog.e(e);
                    this.showErrorMessage(e);

                })
                .execute();

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Releases the camera when the activity leaves the foreground and resets the screen to the
        // button, so the user must tap again to scan.
        this.camera_view.stopCamera();
        this.camera_view.setVisibility(View.INVISIBLE);
        this.scan_button.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy()
    {

        super.onDestroy();
        // Pairs with the receiver registration in onCreate.
        this.unregisterReceiver(this.mockCodeReceiver);

    }

    @Override
    protected int getContentLayoutId()
    {
        return R.layout.activity_scan_qrcode;
    }

    @Override
    protected SwipeRefreshLayout getLoadingSwipe()
    {
        return this.swiperefresh;
    }

    @Override
    protected void onBeginLoad()
    {
        super.onBeginLoad();
        // Also stops the camera when a code comes from the mock receiver, where the read listener
        // never ran.
        this.camera_view.stopCamera();
    }

    @Override
    protected void onEndLoad()
    {
        super.onEndLoad();
        this.scan_button.setVisibility(View.VISIBLE);
    }

    @AutoView
    TextView your_matricule;

    @AutoView
    QRCodeReaderView camera_view;

    @AutoView
    SwipeRefreshLayout swiperefresh;

    @AutoView
    View scan_button;

    String ssn;

    ActivityResultLauncher<String[]> permissionRequestLauncher;

    private final BroadcastReceiver mockCodeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            // Passes the extra's string through ObjectUser.useNonNull to processScannedData, the
            // same path a scanned code takes.
            ObjectUser.useNonNull(intent.getStringExtra(EXTRA_MOCK_QR), s -> ScanQrCodeActivity.this.processScannedData(s));

        }
    };

}
