/*
 * Shows the reports stored for the application's current machine, newest first, and lets the user
 * pick one as the cold measurement. A CursorLoader queries ReportsProvider for rows whose
 * machineid matches the machine held by TksaApplication. The resulting cursor is swapped into a
 * HotMeasurementAdapter together with the machine's coupling count. Tapping a row reads its id,
 * name, version text and thumbnail from the row's views, sends them in an app-local broadcast
 * through onReceive, and closes the screen.
 */
package com.soltador.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

/**
 * Lists the stored reports of the current machine so that one can be picked as the cold measurement.
 */

public class ColdMeasurementItems extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final int REPORTS_LOADER = 1; //necessary to obtain all the reports
    TextView action_title;
    TextView action_back;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The number of couplings of the current machine, handed to the adapter each time a cursor
     * arrives.
     */
    int couplings;
    static View.OnClickListener myOnClickListener;
    private RecyclerView recyclerView;
    private static ArrayList<Integer> removedItems;
    private HotMeasurementAdapter adapter;
    Machine machine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cold_measurement_items);
        action_title =  (TextView) findViewById(R.id.hot_to_cold_action_title);
        action_back = (TextView) findViewById(R.id.hot_to_cold_action_back);
        recyclerView = (RecyclerView) findViewById(R.id.hot_measurement_recyclerview);
        // Casts the application context to TksaApplication and its machine to MachineTrain; the
        // coupling count is read once here and kept for the life of the activity.
        couplings = ((MachineTrain)((TksaApplication) getApplicationContext()).getMachine()).getCouplings().size();
        // The same machine supplies the id used as the loader's selection argument and checked
        // before results are shown.
        machine = ((TksaApplication) getApplication()).getMachine();
        action_title.setText(R.string.HotAlignmentCheckSelectColdTitleKey);
        action_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            runQueryLoader(REPORTS_LOADER, savedInstanceState);
            removedItems = new ArrayList<Integer>();
            // The adapter starts with no cursor and receives rows only through onLoadFinished.
            adapter = new HotMeasurementAdapter(getApplicationContext(), null);
            recyclerView.setAdapter(adapter);
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {

                @Override
                public void onItemClick(View view, int position) {
                    // The selected report's values are taken from the text already shown in the
                    // tapped row, not from the cursor, so they match what the user sees.
                    TextView id = (TextView) view.findViewById(R.id.measurement_details_report_id);
                    TextView name = (TextView) view.findViewById(R.id.textViewName);
                    TextView version = (TextView) view.findViewById(R.id.textViewVersion);
                    ImageView image = (ImageView) view.findViewById(R.id.imageView);
                    //this is a conversion from BitmapDrawable to byte array
                    Bitmap bitmap = ((BitmapDrawable)image.getDrawable()).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Quality 100 is the highest JPEG setting; these encoded bytes of the row's
                    // thumbnail are what the broadcast carries as the report image.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    Intent intentMP = new Intent();
                    // The version text is passed as the report time, and the empty intent built
                    // above is replaced inside onReceive.
                    onReceive(getApplicationContext(), intentMP, name.getText().toString(), version.getText().toString(), id.getText().toString(),byteArray);
                    // The screen closes right after the broadcast, and no activity result is set.
                    finish();
                }

                @Override
                public void onLongItemClick(View view, int position) {

                }
            }));

    }
    public void onReceive(Context context, Intent intent, String report_name, String report_time, String report_id, byte[] report_image) {
        // Broadcast the selected cold report
        intent = new Intent("broadCastNameCold");
        // Restricting the intent to this app's package means only receivers in this package get
        // the selected report.
        intent.setPackage(context.getPackageName());
        intent.putExtra("COLD_REPORT_RECEIVED", true);
        intent.putExtra("COLD_REPORT_NAME", report_name);
        intent.putExtra("COLD_REPORT_TIME", report_time);
        intent.putExtra("COLD_REPORT_IMAGE", report_image);
        intent.putExtra("COLD_REPORT_ID",report_id);
        // The received flag and the fixed id 1 are sent with every selection, alongside the report
        // fields.
        intent.putExtra("COLD_REPORT_RECEIVED_ID",1);
        context.sendBroadcast(intent);
    }
    // Called by the LoaderManager to create a Loader
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case REPORTS_LOADER:
                // Selects reports whose machineid equals the current machine's id, sorted by date
                // descending so the newest come first.
                return new CursorLoader(getApplicationContext(), ReportsProvider.REPORTS_URI, MachineTrainDetailsContract.ALL_COLUMNS, "machineid =  ?", new String[]{machine.getMachineId()}, "date DESC");
            default:
                // Any other loader id yields no loader.
                return null;
        }
    }
    // Called when a Loader has finished loading its data
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // With no machine id the cursor is not handed to the adapter, so the list stays empty.
        if(machine.getMachineId() != null) {
            adapter.swapCursor(data, couplings);
        }
    }

    // Called when a previously created Loader is being reset, thus making its data unavailable
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor so it stops reading data the loader is releasing; 1 is
        // passed as the coupling count.
        adapter.swapCursor(null,1);
    }

    private void runQueryLoader(int loaderId, Bundle loaderArgs) {
        Loader<Cursor> loader = getSupportLoaderManager().getLoader(loaderId);
        // An existing, active loader is restarted so the query runs again. Otherwise a new loader
        // is created only when a machine id is set, and if none is set the user is asked to select
        // one.
        if (loader != null && !loader.isReset()) {
            getSupportLoaderManager().restartLoader(loaderId, loaderArgs, this);
        } else if(machine.getMachineId() != null){
            getSupportLoaderManager().initLoader(loaderId, loaderArgs, this);
        }else{
            Toast.makeText(getApplicationContext(),"Please select machine id",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    public static class MyOnClickListener implements View.OnClickListener {
        private final Context context;

        private MyOnClickListener(Context context) {
            this.context = context;
        }
        @Override
        public void onClick(View v) {
            // Only shows a short toast; the clicked view is not used.
            Toast.makeText(context, "add this to the calculation", Toast.LENGTH_SHORT).show();
        }
    }
}
