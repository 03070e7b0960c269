package com.soltador.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.soltador.common.R;
import com.soltador.common.fragment.EditSignatureFragment;

/**
 * Hosts EditSignatureFragment, where the user signs a report. The result is RESULT_OK; after a
 * signature its PNG bytes come back in the extra "sig".
 */
public class EditSignatureActivity extends AppCompatActivity {

    private static final String EXTRA_REPORT_ID = "EXTRA_REPORT_ID";
    private static final String EXTRA_SIGNATURE = "sig";

    /**
     * Opens the signature pad for the report. With a view, it starts with a shared-element
     * transition named "signature".
     */
    public static void startActivityForResult(Activity activity, View view, int requestCode, long reportId) {
        Intent intent = new Intent(activity, EditSignatureActivity.class);
        intent.putExtra(EXTRA_REPORT_ID, reportId);
        if (view != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, "signature");
            activity.startActivityForResult(intent, requestCode, options.toBundle());
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The signature of a result, or null when the user did not sign.
     */
    public static Bitmap getBitmap(Intent data) {
        byte[] bytes = data != null ? data.getByteArrayExtra(EXTRA_SIGNATURE) : null;
        if (bytes == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_for_dialog);
        if (getSupportFragmentManager().findFragmentByTag(EditSignatureFragment.TAG) == null) {
            long reportId = getIntent().getLongExtra(EXTRA_REPORT_ID, 0);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, EditSignatureFragment.newInstance(reportId), EditSignatureFragment.TAG)
                    .commit();
        }
    }
}
