/*
 * Shows the saved reports of the application's current machine as a list, newest first, and hands
 * the tapped report to the rest of the app. A CursorLoader queries ReportsProvider in the
 * background, filtered by the machine id. Each loaded cursor goes to HotMeasurementAdapter
 * together with the machine's coupling count. When a row is tapped, its name, time, id and image
 * are read back from the row's views, and the image is compressed to JPEG. These values go out in
 * an app-local broadcast, and then the activity finishes. The machine must be resolved before the
 * loader is started, because both the query and the start check read its id.
 */
package com.soltador.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soltador.common.application.TksaApplication;
import com.soltador.objects.Machine;
import com.soltador.train.R;
import com.soltador.train.objects.HotMeasurementAdapter;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.objects.RecyclerItemClickListener;
import com.soltador.train.persistence.contract.MachineTrainDetailsContract;
import com.soltador.train.persistence.providers.reports.ReportsProvider;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class HotMeasurementItems extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    TextView action_title;
    TextView action_back;
    public static final String REPORT_NAME_KEY = "KEY_REPORT_NAME";
    public static final String REPORT_TIME_KEY = "KEY_REPORT_TIME";
    /**
     * Loader id used by runQueryLoader and onCreateLoader; onCreateLoader builds a loader only for
     * this id and returns null for any other.
     */
    private static final int REPORTS_LOADER = 1;
    private HotMeasurementAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private static ArrayList<Integer> removedItems;
    Machine machine;
    int couplings;
    static View.OnClickListener myOnClickListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_measurement_items);
        action_title = (TextView) findViewById(R.id.hot_to_cold_action_title);
        action_back = (TextView) findViewById(R.id.hot_to_cold_action_back);
        recyclerView = (RecyclerView) findViewById(R.id.hot_measurement_recyclerview);
        // The cast needs the application's current machine to be a MachineTrain. Its coupling
        // count is passed to the adapter with every cursor in onLoadFinished.
        couplings = ((MachineTrain) ((TksaApplication) getApplicationContext()).getMachine()).getCouplings().size();
        machine = ((TksaApplication) getApplication()).getMachine();

        action_title.setText(R.string.HotAlignmentCheckSelectHotTitleKey);

        action_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Must come after the machine assignment above, because runQueryLoader and onCreateLoader
        // both read machine.getMachineId().
        runQueryLoader(REPORTS_LOADER, savedInstanceState);
        removedItems = new ArrayList<Integer>();
        // The adapter starts with no cursor, so the list stays empty until onLoadFinished swaps a
        // cursor in.
        adapter = new HotMeasurementAdapter(getApplicationContext(), null);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(),
                recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                      @Override
                      public void onItemClick(View view, int position) {
                          // Broadcast the selected report (name, time, id and JPEG image) and close
                          TextView measurement_report_id = view.findViewById(R.id.measurement_details_report_id);
                          TextView textViewName = view.findViewById(R.id.textViewName);
                          TextView textViewVersion = view.findViewById(R.id.textViewVersion);
                          // The row image must be a BitmapDrawable for this cast to succeed. It is
                          // compressed at JPEG quality 100, and the resulting bytes travel in the
                          // broadcast.
                          Drawable avatar =((ImageView) view.findViewById(R.id.imageView)).getDrawable();
                          BitmapDrawable bitmapDrawable = ((BitmapDrawable) avatar);
                          Bitmap bitmap = bitmapDrawable.getBitmap();
                          ByteArrayOutputStream stream = new ByteArrayOutputStream();
                          bitmap.compress(Bitmap.CompressFormat.JPEG,100,stream);
                          byte[] image = stream.toByteArray();
                          Intent i = new Intent();
                          i.putExtra(REPORT_NAME_KEY, textViewName.getText().toString());
                          i.putExtra(REPORT_TIME_KEY, textViewVersion.getText().toString());
                          onReceive(getApplicationContext(), i, textViewName.getText().toString(), textViewVersion.getText().toString(),measurement_report_id.getText().toString(), image);
                          finish();
                      }

                      @Override
                      public void onLongItemClick(View view, int position) {
                      }


              })
        );
    }

    /**
     * Builds an intent with action "broadCastName" and limits it with setPackage to this app's own
     * package, so only receivers inside the app get it. HOT_REPORT_RECEIVED is always true and
     * HOT_REPORT_RECEIVED_ID is always 1; the other extras come from the tapped row.
     */
    public void onReceive(Context context, Intent intent, String report_name, String report_time,String report_id,  byte[] report_image) {
        Bundle extras = intent.getExtras();
        Intent startIntent = new Intent("broadCastName");
        startIntent.setPackage(context.getPackageName());
        startIntent.putExtra("HOT_REPORT_RECEIVED", true);
        startIntent.putExtra("REPORT_NAME", report_name);
        startIntent.putExtra("REPORT_TIME", report_time);
        startIntent.putExtra("REPORT_IMAGE", report_image);
        startIntent.putExtra("HOT_REPORT_ID", report_id);
        startIntent.putExtra("HOT_REPORT_RECEIVED_ID", 1);
        context.sendBroadcast(startIntent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        CursorLoader result = null;

        switch (i) {
            case REPORTS_LOADER:
                // The machine id fills the "?" in the selection, and "date DESC" puts the newest
                // report first.
                result = new CursorLoader(getApplicationContext(),
                        ReportsProvider.REPORTS_URI,
                        MachineTrainDetailsContract.ALL_COLUMNS,
                        "machineid =  ?",
                        new String[]{machine.getMachineId()},
                        "date DESC");
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A cursor reaches the adapter only while a machine id is set. The coupling count travels
        // with it.
        if (machine.getMachineId() != null)
            adapter.swapCursor(cursor, couplings);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the adapter drops its cursor, with the coupling count set to 1.
        adapter.swapCursor(null, 1);
    }

    /**
     * If a loader with this id already exists and is not reset, it is restarted so the query runs
     * again. Otherwise it is created only when a machine id is set; without one, a toast is shown
     * and nothing loads.
     */
    private void runQueryLoader(int loader, Bundle bundle) {
        Loader<Cursor> old = getSupportLoaderManager().getLoader(loader);
        if (old != null && !old.isReset()) {
            getSupportLoaderManager().restartLoader(loader, bundle, this);
        } else {
            if (machine.getMachineId() != null)
                getSupportLoaderManager().initLoader(loader, bundle, this);
            else
                Toast.makeText(getApplicationContext(), "Please select machine id", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
