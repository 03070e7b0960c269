/*
 * Lists machines from a database cursor, with a search box and a QR scan button, and forwards row
 * actions to the host activity or to subclasses. onCreateView builds the adapter with a binder
 * that formats the report count, and onViewCreated attaches it to the ListView. Subclasses supply
 * rows through swapCursor and handle search and deletion through abstract hooks. Every row action
 * reads the machineUuid column from the cursor row at the clicked position and passes on that
 * uuid. onAttach requires the host activity to implement OnMachineListListener.
 */
package com.soltador.common.fragment;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.alertdialogpro.AlertDialogPro;
import com.soltador.GlobalValues;
import com.soltador.common.R;
import com.soltador.common.adapter.MachineAdapter;
import com.soltador.common.view.SwipableLayout;
import com.soltador.utilities.Log;

public abstract class CommonMachineListFragment extends CommonMachineLibraryFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = CommonMachineListFragment.class.getSimpleName();

    /**
     * Set in onAttach. The row callbacks null-check it, but the QR button handler does not.
     */
    private OnMachineListListener onMachineListListener;

    private ListView list;
    private MachineAdapter adapter;
    private SearchView searchView;
    private TextView mNoMachinesFoundText;
    private AppCompatImageView qrScan;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_machine_list, container, false);

        // Binds the machineid and number_of_reports cursor columns to the title and reports views.
        // The adapter starts with a null cursor until swapCursor supplies one.
        String[] uiBindFrom = new String[] {
                "machineid",
                "number_of_reports",
        };
        int[] uiBindTo = new int[] {
                R.id.title,
                R.id.reports
        };

        adapter = new MachineAdapter(getActivity(), R.layout.machine_list_item, null, uiBindFrom, uiBindTo, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @SuppressLint("NewApi") @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Only the report-count column is bound here; returning false for other columns
                // leaves them to the adapter's default text binding.
                if (columnIndex == cursor.getColumnIndex("number_of_reports")) {
                    int number = cursor.getInt(columnIndex);

                    StringBuilder string = new StringBuilder();
                    // A count of 0 sets the zero-reports text but hides the view. A count of 3
                    // gives the plural string formatted with 3, a tinted chevron, and a visible
                    // view.
                    if (number == 0) {
                        string.append(getString(R.string.ZeroReportsKey));
                        view.setVisibility(View.GONE);
                    } else {
                        string.append(getResources().getQuantityString(R.plurals.ReportsKey, number, number));

                        // The view being bound carries R.id.reports, so findViewById returns the
                        // view itself.
                        AppCompatTextView reportsView = view.findViewById(R.id.reports);
                        Drawable drawable = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_chevron_right_skfblue_24px);
                        // From API 17 the chevron is set as the relative end drawable; older
                        // versions load it through VectorDrawableCompat and set it as the right
                        // drawable.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            reportsView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                        } else {
                            android.graphics.drawable.Drawable drawableCompat =
                                    VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_chevron_right_skfblue_24px, null);
                            reportsView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableCompat, null);
                        }
                        // Index 2 of the relative compound drawables, or below API 17 of the plain
                        // ones, is the end drawable set just above.
                        Drawable arrow = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
                                ? reportsView.getCompoundDrawablesRelative()[2] : reportsView.getCompoundDrawables()[2];
                        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.skf_blue), PorterDuff.Mode.SRC_IN);
                        arrow.setColorFilter(colorFilter);

                        // Rows are recycled, so a view hidden for a zero count must be made
                        // visible again here.
                        view.setVisibility(View.VISIBLE);
                    }

                    ((TextView) view).setText(string.toString());

                    // Returning true tells the adapter this column is fully bound.
                    return true;
                }
                return false;
            }
        });

        adapter.setOnItemDeleteClickedListener(new MachineAdapter.OnItemDeleteClickedListener() {
            @Override
            public void onItemDeleted(AdapterView<?> parent, final View view, final int position,
                                      final long id) {
                Log.d(TAG, String.format(" onItemDeleted(?, ?, %s, %s)", position, id));

                AlertDialogPro.Builder builder = new AlertDialogPro.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.DeleteMachineConfirmationKey))
                        .setPositiveButton(getResources().getString(R.string.DeleteMachineKey), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The swiped row is closed before the machine is deleted, so the
                                // recycled view does not stay open.
                                SwipableLayout swipableLayout = view.findViewById(R.id.swipeable);
                                swipableLayout.toggleState(SwipableLayout.State.CLOSED);

                                // Getting the item from the cursor adapter moves the cursor to
                                // this position, so the column read uses this row.
                                Cursor item = (Cursor) adapter.getItem(position);
                                String machineUuid = item.getString(item.getColumnIndex("machineUuid"));

                                deleteMachine(machineUuid);

                                dialog.dismiss();
                            }
                        });

                // The dialog has no negative button, so cancelling it is the only way to back out,
                // and that animates the row closed.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        SwipableLayout swipableLayout = view.findViewById(R.id.swipeable);
                        swipableLayout.animateState(SwipableLayout.State.CLOSED);
                    }
                });

                builder.create().show();
            }
        });

        adapter.setOnItemReportsClickedListener(new MachineAdapter.OnItemReportsClickedListener() {
            @Override
            public void onItemReports(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, String.format(" onItemReports(?, ?, %s, %s)", position, id));

                Cursor item = (Cursor) adapter.getItem(position);
                String machineUuid = item.getString(item.getColumnIndex("machineUuid"));

                if (onMachineListListener != null) {
                    onMachineListListener.onSelectedMachineReports(machineUuid);
                }
            }
        });

        adapter.setOnMainItemClickedListener(new MachineAdapter.OnMainItemClickedListener() {
            @Override
            public void onItemOpened(AdapterView<?> parent, View view, int position, long id) {
                android.util.Log.d(TAG, "onItemOpened: id " + id);
                // The row id is stored globally before the host is told which machine was chosen.
                GlobalValues.mMachineLibraryReportID = id;
                Log.d(TAG, String.format(" onItemOpened(?, ?, %s, %s)", position, id));

                Cursor item = (Cursor) adapter.getItem(position);
                String machineUuid = item.getString(item.getColumnIndex("machineUuid"));

                if (onMachineListListener != null) {
                    onMachineListListener.onSelectedMachine(machineUuid);
                }
                // Marks the opened row as checked in the list.
                toggleSelected(position);

            }
        });

        return rootView;
    }

    @SuppressWarnings("ResourceType")
    public void toggleSelected(String machineUuid) {
        try {
            int position = adapter.getPosition(machineUuid);
            if (position > -1) {
                toggleSelected(position);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void toggleSelected(int position) {
        list.setItemChecked(position, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter built in onCreateView must exist before it is attached here.
        list = view.findViewById(R.id.list);	
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        searchView = customizeSearchView(view);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return CommonMachineListFragment.this.onQueryTextSubmit(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return CommonMachineListFragment.this.onQueryTextChange(newText);
            }
        });

        mNoMachinesFoundText = view.findViewById(R.id.no_machines_text);

        qrScan = (AppCompatImageView) view.findViewById(R.id.qr_scan);
        qrScan.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.skf_blue), PorterDuff.Mode.SRC_IN));
        qrScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no null check; this relies on onAttach having set the listener.
                onMachineListListener.onScanQrCode();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            onMachineListListener = (OnMachineListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMachineListListener");
        }
    }

    public interface OnMachineListListener {
        public void onSelectedMachine(String uuid);
        public void onSelectedMachineReports(String uuid);
        void onScanQrCode();
    }

    protected abstract boolean onQueryTextChange(String newText);

    protected abstract boolean onQueryTextSubmit(String query);

    protected abstract void deleteMachine(String uuid);

    /**
     * Finds SearchView's internal platform views by resource name. It animates the search bar with
     * a LayoutTransition, recolours the query text, paints the plate background and replaces the
     * close icon. Only the plate lookup is null-checked; the bar, the text view and the close
     * button are used directly.
     */
    private SearchView customizeSearchView(View view) {
        SearchView searchView = view.findViewById(R.id.search);

        int id = searchView.getContext().getResources().getIdentifier("android:id/search_bar", null, null);
        LinearLayout searchBar = searchView.findViewById(id);
        LayoutTransition transitioner = new LayoutTransition();
        searchBar.setLayoutTransition(transitioner);

        id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = searchView.findViewById(id);
        textView.setTextColor(getResources().getColor(R.color.list_text));

        int plateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View plate = searchView.findViewById(plateId);
        if (plate != null) {
            plate.setBackgroundColor(getResources().getColor(R.color.base_gray_background));
        }

        int closeId = getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeSearch = searchView.findViewById(closeId);
        closeSearch.setImageResource(R.drawable.baseline_close_black_48dp);

        return searchView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Plain item clicks forward the uuid but, unlike onItemOpened, do not set the global id or
        // the checked row.
        Cursor item = (Cursor) adapter.getItem(position);
        String machineUuid = item.getString(item.getColumnIndex("machineUuid"));

        if (onMachineListListener != null) {
            onMachineListListener.onSelectedMachine(machineUuid);
        }
    }

    protected void toggleNoMachinesText(boolean visible) {
        // Visibility is changed only when it differs from the requested state.
        if (visible && mNoMachinesFoundText.getVisibility() != View.VISIBLE) {
            mNoMachinesFoundText.setVisibility(View.VISIBLE);
        } else if (!visible && mNoMachinesFoundText.getVisibility() != View.GONE) {
            mNoMachinesFoundText.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing before onCreateView has built the adapter. An empty cursor shows the
     * no-machines text, while a null cursor or one with rows hides it; for example, getCount 0
     * shows the text and getCount 5 hides it.
     */
    protected void swapCursor(Cursor cursor) {
        if (adapter != null) {
            adapter.swapCursor(cursor);

            if (cursor != null && cursor.getCount() <= 0) {
                toggleNoMachinesText(true);
            } else if (cursor == null || cursor.getCount() > 0) {
                toggleNoMachinesText(false);
            }
        }
    }
}
